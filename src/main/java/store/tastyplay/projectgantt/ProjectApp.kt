/*
 * Builds the app's main Compose screen. A tab row switches between three sections: the project
 * list with each project's detail, an import and CSV tab, and an about tab that shows the PRO
 * state. Every editor, whether opened from the list or the detail screen, hands an OpenForm up
 * through the edit callback, so at most one form is open and it is drawn as a DeskForm over the
 * sections. Saves, deletes and imports build a new root from book.root with planPut or planRemove
 * and pass it to book.save inside attempt, so a thrown refusal becomes a toast and nothing is
 * saved.
 */
package store.tastyplay.projectgantt

import android.content.Context

import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.LocalDate
import java.time.YearMonth

import org.json.JSONArray
import org.json.JSONObject

/**
 * One input of an OpenForm: value is the starting text, and decimal and lines are passed unchanged
 * to DeskField.
 */
private class FormField(val label: String, val value: String, val decimal: Boolean = false, val lines: Int = 1)

/** A DeskForm waiting to be filled in; save gets the fields' texts in order and throws to refuse them. */
private class OpenForm(val title: String, val fields: List<FormField>, val save: (List<String>) -> Unit)

/**
 * The indexes of these titles are the values of section in ProjectApp, so the when there maps 0
 * and 1 by this order and any other value to the about tab.
 */
private val sections = listOf("Проекты", "Копия", "О приложении")

/** Runs block; a refusal reaches the user as a toast with the rule's own message. */
private fun attempt(context: Context, block: () -> Unit): Boolean =
    runCatching(block).onFailure { deskToast(context, it.message ?: "Ошибка") }.isSuccess

/**
 * section is saveable and survives activity recreation; form is only remembered, so an open form
 * and its typed texts are lost when the activity is recreated.
 */
@Composable
fun ProjectApp() {
    val context = LocalContext.current
    val book = rememberDeskBook(PlanSeedRef, PlanBookValidRef)
    val export = rememberDeskExporter()
    var section by rememberSaveable { mutableIntStateOf(0) }
    var form by remember { mutableStateOf<OpenForm?>(null) }
    DeskLayout(stringResource(R.string.app_name), "Проекты, задачи и план по календарным дням") {
        TabRow(section) { sections.forEachIndexed { index, name -> Tab(section == index, { section = index }, text = { Text(name) }) } }
        when (section) {
            0 -> ProjectsSection(book, export) { form = it }
            1 -> CopySection(book, export)
            else -> AboutSection(book, export)
        }
    }
    // values is keyed on the OpenForm instance, so each newly opened form starts from its fields'
    // values while recomposition keeps the user's edits. Dismissing drops the form. Confirming
    // closes it only when attempt reports success, so a refused save keeps the typed texts for
    // correction.
    form?.let { open ->
        val values = remember(open) { open.fields.map { it.value }.toMutableStateList() }
        DeskForm(open.title, { form = null }, { if (attempt(context) { open.save(values.toList()) }) form = null }) {
            open.fields.forEachIndexed { index, field -> DeskField(field.label, values[index], { values[index] = it }, field.decimal, field.lines) }
        }
    }
}

/**
 * Shows either the chosen project's screen or the list. openId is saveable, so the open project
 * survives recreation. When that id is no longer in book.root, as after Удалить проект, project is
 * null and the list comes back.
 */
@Composable
private fun ProjectsSection(book: DeskBook, export: (DeskOutput, Boolean) -> Unit, edit: (OpenForm) -> Unit) {
    var openId by rememberSaveable { mutableStateOf<String?>(null) }
    // Keyed on book.root, so the projects are parsed once per root value and not on every
    // recomposition.
    val projects = remember(book.root) { planProjects(book.root) }
    val project = projects.firstOrNull { it.id == openId }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        if (project != null) {
            ProjectScreen(book, project, export, edit) { openId = null }
            // Ends the Column's content early so the list is not drawn below the project screen.
            return@Column
        }
        DeskAction("Новый проект") { edit(projectForm(book, null)) }
        if (projects.isEmpty()) DeskNotice("Проектов пока нет. Создайте первый проект.")
        projects.forEach { item ->
            Card(Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable { openId = item.id }) {
                Column(Modifier.padding(12.dp)) {
                    Text(item.title, fontSize = 16.sp)
                    Text("Начало ${item.start} · задач: ${item.tasks.size}", fontSize = 13.sp)
                }
            }
        }
    }
}

/**
 * month holds free text, keyed on project.id and starting at the project's start month: a start of
 * 2026-05-04 gives 2026-05.
 */
@Composable
private fun ProjectScreen(book: DeskBook, project: PlanProject, export: (DeskOutput, Boolean) -> Unit, edit: (OpenForm) -> Unit, back: () -> Unit) {
    val context = LocalContext.current
    var month by rememberSaveable(project.id) { mutableStateOf(YearMonth.from(project.start).toString()) }
    DeskAction("← Все проекты", action = back)
    Text(project.title, Modifier.padding(top = 8.dp), fontSize = 20.sp)
    Text("Начало: ${project.start}", fontSize = 13.sp)
    if (project.note.isNotBlank()) Text(project.note, fontSize = 13.sp)
    DeskAction("Изменить проект") { edit(projectForm(book, project)) }
    // There is no confirmation step; once the save goes through, ProjectsSection no longer finds
    // openId and shows the list.
    DeskAction("Удалить проект") { attempt(context) { book.save(planRemove(book.root, project.id)) } }
    DeskAction("Добавить задачу") { edit(taskForm(book, project, null)) }
    DeskField("Месяц диаграммы (ГГГГ-ММ)", month, { month = it })
    DeskAction("Гант PDF") {
        attempt(context) {
            // The text gets -01 appended and goes through planDate. So 2026-05 becomes 2026-05-01,
            // which gives YearMonth 2026-05 and the name gantt-2026-05.pdf. 2026-5 becomes
            // 2026-5-01 and is refused with planDate's format message before export runs.
            val chosen = YearMonth.from(planDate("${month.trim()}-01"))
            export(DeskOutput("gantt-$chosen.pdf", "application/pdf", projectGanttPdf(project, chosen)), true)
        }
    }
    DeskAction("Задачи PDF") { attempt(context) { export(DeskOutput("tasks.pdf", "application/pdf", planListPdf(project)), true) } }
    DeskAction("Задачи CSV") { attempt(context) { export(DeskOutput("tasks.csv", "text/csv", planCsv(listOf(project))), true) } }
    if (project.tasks.isEmpty()) DeskNotice("Задач пока нет.")
    // Cards follow planSchedule's order and show its computed start and finish; the task's own
    // days, lag and progress are printed beside them.
    planSchedule(project).forEach { item ->
        val task = item.task
        Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            Column(Modifier.padding(12.dp, 8.dp)) {
                Text("#${task.id} · ${task.title}", fontSize = 15.sp)
                Text("${item.start} — ${item.finish} · ${task.days} дн. · прогресс ${task.progress}%", fontSize = 13.sp)
                Text("Предшественники: ${task.dependencies.joinToString(", ").ifEmpty { "нет" }} · пауза ${task.lag} дн.", fontSize = 13.sp)
                task.notBefore?.let { Text("Не ранее: $it", fontSize = 13.sp) }
                if (task.owner.isNotBlank()) Text("Ответственный: ${task.owner}", fontSize = 13.sp)
                Row {
                    TextButton({ edit(taskForm(book, project, task)) }) { Text("Изменить") }
                    // The removal is saved through putTasks. If another task still names this one
                    // as a predecessor, the save is refused with a toast and the task stays.
                    TextButton({ attempt(context) { putTasks(book, project, project.tasks - task) } }) { Text("Удалить") }
                }
            }
        }
    }
}

/**
 * A new project's JSON starts with a fresh deskId and an empty tasks array. An edit starts from
 * project.json(), so its id and tasks are kept and only title, start and note are overwritten. The
 * three texts are destructured in field order, and only start is trimmed.
 */
private fun projectForm(book: DeskBook, project: PlanProject?) = OpenForm(
    if (project == null) "Новый проект" else "Изменить проект",
    listOf(
        FormField("Название", project?.title.orEmpty()),
        FormField("Начало (ГГГГ-ММ-ДД)", (project?.start ?: LocalDate.now()).toString()),
        FormField("Примечание", project?.note.orEmpty(), lines = 3),
    ),
) { (title, start, note) ->
    val json = (project?.json() ?: JSONObject().put("id", deskId()).put("tasks", JSONArray())).put("title", title).put("start", start.trim()).put("note", note)
    // planProject reads the JSON and may throw, for example for an empty title or a start like
    // 2026-5-4; the form then stays open.
    book.save(planPut(book.root, planProject(json)))
}

/**
 * The field order here is the order the save lambda reads values, from index 0 (title) to 7
 * (note).
 */
private fun taskForm(book: DeskBook, project: PlanProject, task: PlanTask?) = OpenForm(
    if (task == null) "Новая задача" else "Задача #${task.id}",
    listOf(
        FormField("Название", task?.title.orEmpty()),
        FormField("Длительность (дней)", (task?.days ?: 1).toString(), decimal = true),
        FormField("Предшественники (номера задач)", task?.dependencies?.joinToString(" ").orEmpty()),
        FormField("Пауза после предшественников (дней)", (task?.lag ?: 0).toString(), decimal = true),
        FormField("Не ранее (ГГГГ-ММ-ДД или пусто)", task?.notBefore?.toString().orEmpty()),
        FormField("Прогресс %", (task?.progress ?: 0).toString(), decimal = true),
        FormField("Ответственный", task?.owner.orEmpty()),
        FormField("Примечание", task?.note.orEmpty(), lines = 3),
    ),
) { values ->
    // A text that deskNumber does not read stays a string, which planTask refuses as not an integer.
    fun number(text: String): Any = deskNumber(text) ?: text
    // A new task gets the project's largest id plus one, or 1 when there are no tasks, so gaps
    // below the largest id are not refilled: after deleting #1 of tasks 1 and 2, the next task is
    // #3. Predecessors are split on runs of spaces, commas or semicolons with empty pieces
    // dropped, so "1, 3;4" gives 1, 3 and 4, and an empty text gives none.
    val json = JSONObject().put("id", task?.id ?: ((project.tasks.maxOfOrNull { it.id } ?: 0) + 1))
        .put("title", values[0]).put("days", number(values[1]))
        .put("dependencies", JSONArray().apply { values[2].split(Regex("[\\s,;]+")).filter { it.isNotEmpty() }.forEach { put(number(it)) } })
        .put("lag", number(values[3])).put("notBefore", values[4].trim()).put("progress", number(values[5]))
        .put("owner", values[6]).put("note", values[7])
    // planTask checks the single task. An edit keeps the task's place in the list through map; a
    // new task is appended at the end.
    val saved = planTask(json)
    val tasks = if (task == null) project.tasks + saved else project.tasks.map { if (it.id == task.id) saved else it }
    putTasks(book, project, tasks)
}

/** Saves the project with these tasks; planProject checks them and runs planSchedule first. */
private fun putTasks(book: DeskBook, project: PlanProject, tasks: List<PlanTask>) =
    book.save(planPut(book.root, planProject(project.copy(tasks = tasks).json())))

/**
 * The whole picked document is read as UTF-8 JSON, and planBookValid runs before any project is
 * taken. Each project is then folded into book.root with planPut, which replaces a project with
 * the same id, and the result is saved once at the end. A refusal anywhere, including a wrong
 * package, broken text or the project limit, therefore saves nothing.
 */
@Composable
private fun CopySection(book: DeskBook, export: (DeskOutput, Boolean) -> Unit) {
    val context = LocalContext.current
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) attempt(context) {
            // A null stream is refused with its own message; text that does not parse, such as {,
            // throws from JSONObject and also ends as a toast.
            val copy = JSONObject(context.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) } ?: error("Файл недоступен"))
            planBookValid(copy)
            val projects = planProjects(copy)
            book.save(projects.fold(book.root) { root, project -> planPut(root, project) })
            deskToast(context, "Импортировано проектов: ${projects.size}")
        }
    }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        DeskNotice("Импорт берёт проекты из копии книги JSON: проект с тем же номером заменяется, в книге — не больше 50 проектов.")
        DeskAction("Импорт проектов из копии JSON") { pick.launch(arrayOf("application/json")) }
        DeskAction("Все проекты CSV") { attempt(context) { export(DeskOutput("projects.csv", "text/csv", planCsv(planProjects(book.root))), true) } }
    }
}

/**
 * Casts LocalContext to ComponentActivity, so this only works where the composition's context is
 * that activity itself.
 */
@Composable
private fun AboutSection(book: DeskBook, export: (DeskOutput, Boolean) -> Unit) {
    val activity = LocalContext.current as ComponentActivity
    // Read again whenever the activity resumes, e.g. on the way back from the shop.
    val active = remember(ProUi.revision) { ProPurchase(activity).active() }
    DeskNotice(if (active) "${BuildConfig.PRO_NAME} активно" else "${BuildConfig.PRO_NAME} не активно: ${BuildConfig.PRO_VALUE}")
    DeskAction(BuildConfig.PRO_NAME) { ProUi.show(activity) }
    DeskAbout(book, export)
}
