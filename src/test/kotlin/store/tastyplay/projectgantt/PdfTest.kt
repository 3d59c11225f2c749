/*
 * Checks the PDF builders by reading their bytes back with PDFBox and comparing the page count and
 * the extracted text.
 */
package store.tastyplay.projectgantt

import java.time.LocalDate
import java.time.YearMonth
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PdfTest {
    private fun read(bytes: ByteArray) = Loader.loadPDF(bytes).use { it.numberOfPages to PDFTextStripper().getText(it) }

    /**
     * A 10-day task from 2026-05-10 runs to 05-19 and crosses May's split into days 1–16 and
     * 17–31, so May gives two pages. June has no task and gives one page with the empty-month
     * notice.
     */
    @Test fun ganttGivesAnEmptyMonthOnePageAndATaskAPageInEachHalf() {
        val project = PlanProject(deskId(), "Ремонт", LocalDate.of(2026, 5, 10), "", listOf(PlanTask(1, "Стены", 10, emptyList(), 0, null, 40, "", "")))
        val (emptyPages, emptyText) = read(projectGanttPdf(project, YearMonth.of(2026, 6)))
        assertEquals(1, emptyPages)
        assertTrue(emptyText.contains("В выбранном месяце нет запланированных задач."))
        val (pages, text) = read(projectGanttPdf(project, YearMonth.of(2026, 5)))
        assertEquals(2, pages)
        assertTrue(text.contains("Месяц 2026-05 · дни 1–16") && text.contains("дни 17–31") && text.contains("Прогресс: 40%"))
    }

    /**
     * 6,001 lines hit the line limit first; 6,000 lines pass it but run over 120 pages.
     */
    @Test fun documentsStopAtTheirLineAndPageLimits() {
        assertEquals("Слишком много строк для документа", assertThrows(IllegalArgumentException::class.java) { deskPdf("Задачи", List(6_001) { "строка" }) }.message)
        assertEquals("Документ превышает 120 страниц", assertThrows(IllegalArgumentException::class.java) { deskPdf("Задачи", List(6_000) { "строка" }) }.message)
    }
}
