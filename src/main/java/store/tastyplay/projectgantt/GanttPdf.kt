/*
 * Draws one month of a project's schedule as PDF pages of 842 by 595 points and returns the bytes.
 * Tasks, sorted by start and then by id, are split into two day panels: days 1–16 and day 17 to
 * month end. Each panel keeps the tasks that overlap it and draws one row per task, starting a new
 * page when a row would pass y 525. page() and footer() share the document and the page counter,
 * so each page() must be finished by footer() before the next one starts. If no panel has tasks, a
 * single empty-month page is written.
 */
package store.tastyplay.projectgantt

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument

import java.io.ByteArrayOutputStream
import java.time.YearMonth

/** Splits text into lines that fit the given width, keeping blank lines and
 * wrapping at spaces where possible. */
private fun ganttPdfLines(
	source: String,
	paint: Paint,
	width: Float,
): List<String> {
	val result = mutableListOf<String>()
	source.replace('\r', ' ').replace('\t', ' ').split('\n').forEach { original ->
		var rest = original
		// An empty source line still yields a blank line.
		if (rest.isEmpty()) result.add("")
		while (rest.isNotEmpty()) {
			// breakText returns how many chars fit in the width; forcing at least 1 keeps the loop
			// moving when a single char is wider than the width.
			var count = paint.breakText(rest, true, width, null).coerceAtLeast(1)
			// Steps back one char so a surrogate pair is not split across lines.
			if (
				count < rest.length &&
				count > 1 &&
				Character.isHighSurrogate(rest[count - 1])
			) {
				count--
			}
			val candidate = rest.substring(0, count)
			val breakAt = candidate.lastIndexOf(' ')
			// Wraps at the last space only if it lies past half the fitted run: with 40 chars
			// fitting, a space at 25 cuts there, while a space at 10 gives a hard cut at 40.
			val take = if (count < rest.length && breakAt > count / 2) breakAt else count
			result.add(rest.substring(0, take))
			// Drops leading spaces from the remainder so the next line starts with text.
			rest = rest.substring(take).trimStart()
		}
	}
	return result
}

/** Renders the project's Gantt chart for one month as landscape PDF pages, split into two day ranges. */
fun projectGanttPdf(
	project: PlanProject,
	month: YearMonth,
): ByteArray {
	require(month.year in 1900..2100)
	val items = planSchedule(project).sortedWith(compareBy({ it.start }, { it.task.id }))
	val document = PdfDocument()
	val pageWidth = 842
	val pageHeight = 595
	var pageNumber = 0
	val ink = Color.rgb(37, 58, 80)
	val accent = Color.rgb(61, 147, 143)
	val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		textSize = 10f
		color = ink
		typeface = Typeface.create("sans-serif", Typeface.NORMAL)
	}
	val heading = Paint(text).apply {
		textSize = 13f
		typeface = Typeface.create("sans-serif", Typeface.BOLD)
	}
	val grid = Paint().apply { style = Paint.Style.STROKE; strokeWidth = .5f; color = Color.LTGRAY }
	val bar = Paint().apply { color = accent }
	val stripe = Paint().apply { color = Color.rgb(247, 248, 250) }

	fun footer(page: PdfDocument.Page) {
		page.canvas.drawText(
			"Полоса показывает рассчитанный план; прогресс введён вручную. Все дни календарные.",
			35f,
			548f,
			text,
		)
		page.canvas.drawText(
			"Праздники, ресурсы, фактическое выполнение и стоимость автоматически не учитываются.",
			35f,
			566f,
			text,
		)
		document.finishPage(page)
	}

	fun page(firstDay: Int, lastDay: Int): Pair<PdfDocument.Page, Float> {
		pageNumber += 1
		// The counter is shared across both panels, so the cap counts every page in the document.
		require(pageNumber <= 120) { "PDF превышает 120 страниц" }
		val page = document.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create())
		val canvas = page.canvas
		canvas.drawText("Проект по дням · диаграмма Ганта", 35f, 26f, text)
		var y = 49f
		ganttPdfLines(project.title, heading, 772f).forEach {
			canvas.drawText(it, 35f, y, heading)
			y += 17f
		}
		canvas.drawText("Месяц $month · дни $firstDay–$lastDay · страница $pageNumber", 35f, 96f, text)
		canvas.drawText("Задача и ручной прогресс", 39f, 116f, text)
		// Each day column gets an equal share of 512 points: days 1–16 give 32 points per day.
		val width = 512f / (lastDay - firstDay + 1)
		for (day in firstDay..lastDay) {
			canvas.drawText(day.toString(), 298f + (day - firstDay) * width, 116f, text)
		}
		return page to 125f
	}

	try {
		val panels = listOf(1 to 16, 17 to month.lengthOfMonth())
		var some = false
		for ((firstDay, lastDay) in panels) {
			if (firstDay > lastDay) continue
			val start = month.atDay(firstDay)
			val end = month.atDay(lastDay)
			// Keeps tasks whose start–finish span overlaps the panel at all.
			val visible = items.filter { it.start <= end && it.finish >= start }
			if (visible.isEmpty()) continue
			some = true
			var (current, top) = page(firstDay, lastDay)
			val stepX = 512f / (lastDay - firstDay + 1)
			for (scheduled in visible) {
				val lines = ganttPdfLines("#${scheduled.task.id} · ${scheduled.task.title}", text, 244f)
				// Row height fits the wrapped title plus the progress line, with a minimum of 33:
				// a two-line title gives 19 + 28 = 47.
				val height = maxOf(33f, 19f + lines.size * 14f)
				// The 525 limit keeps rows above the footer text at 548; the new page repeats the
				// header for the same panel.
				if (top + height > 525f) {
					footer(current)
					val next = page(firstDay, lastDay)
					current = next.first
					top = next.second
				}
				val canvas = current.canvas
				canvas.drawRect(35f, top, 807f, top + height, stripe)
				canvas.drawRect(35f, top, 295f, top + height, grid)
				var ty = top + 13f
				lines.forEach {
					canvas.drawText(it, 39f, ty, text)
					ty += 14f
				}
				canvas.drawText("Прогресс: ${scheduled.task.progress}%", 39f, ty + 1f, text)
				for (day in firstDay..lastDay) {
					val x = 295f + (day - firstDay) * stepX
					canvas.drawRect(x, top, x + stepX, top + height, grid)
				}
				// Clamps the bar to the panel: a task from the 10th to the 20th in panel 17–30 is
				// drawn from day 17 through day 20, inset 2 points on each side.
				val barStart = maxOf(scheduled.start, start).dayOfMonth
				val barEnd = minOf(scheduled.finish, end).dayOfMonth
				val y = top + height / 2f
				canvas.drawRect(
					295f + (barStart - firstDay) * stepX + 2f,
					y - 6f,
					295f + (barEnd - firstDay + 1) * stepX - 2f,
					y + 6f,
					bar,
				)
				top += height
			}
			footer(current)
		}
		if (!some) {
			val (empty, y) = page(1, month.lengthOfMonth())
			empty.canvas.drawText("В выбранном месяце нет запланированных задач.", 39f, y + 27f, text)
			footer(empty)
		}
		val output = ByteArrayOutputStream()
		document.writeTo(output)
		return output.toByteArray()
	} finally {
		document.close()
	}
}
