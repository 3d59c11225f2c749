/*
 * Parses and validates project plans stored as JSON, works out each task's calendar dates, and
 * rewrites or exports the stored set of projects. planBookValid and planProjects read the root's
 * "projects" array through planProject, which parses each task with planTask and then runs
 * planSchedule. A cycle, a missing predecessor or a date past 2100 therefore rejects the project
 * while it is being read. planPut and planRemove return a copy of the root with a rebuilt
 * "projects" array, and planCsv and planListPdf schedule again before exporting.
 */
package store.tastyplay.projectgantt

import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

fun planDate(value: String): LocalDate {
    // The pattern allows only a plain four-digit year with zero-padded parts; LocalDate.parse
    // still throws its own exception for impossible days such as 2023-02-30.
    require(value.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) { "Дата нужна в формате ГГГГ-ММ-ДД" }
    val date = LocalDate.parse(value)
    require(date.year in 1900..2100) { "Даты поддерживаются в 1900–2100 годах" }
    return date
}

/**
 * Only JSON numbers pass, and the text round trip makes 2.5 or a value beyond Int fail rather than
 * be truncated.
 */
private fun Any.planInt(): Int = (this as? Number)?.toString()?.toIntOrNull() ?: error("Нужно целое число")

private fun String.planText(limit: Int, required: Boolean = false): String {
    // Length is checked before trimming, so surrounding spaces count toward the limit; newline and
    // tab are the only control characters allowed.
    require(length <= limit && (!required || isNotBlank()) && all { !it.isISOControl() || it == '\n' || it == '\t' }) { "Проверьте длину и содержание текста" }
    if (required) require(!contains('\n') && !contains('\t')) { "Название должно занимать одну текстовую строку" }
    return trim()
}

fun planTask(json: JSONObject): PlanTask {
    val id = json.get("id").planInt()
    require(id in 1..1_000_000)
    val days = json.get("days").planInt()
    require(days in 1..365) { "Длительность — 1–365 календарных дней" }
    val lag = json.get("lag").planInt()
    require(lag in 0..365) { "Пауза — 0–365 дней" }
    val progress = json.get("progress").planInt()
    require(progress in 0..100) { "Прогресс — 0–100%" }
    val array = json.getJSONArray("dependencies")
    require(array.length() <= 50)
    val dependencies = (0 until array.length()).map { array.get(it).planInt() }
    // Repeated and self references are rejected here; ids that match no task are caught only by
    // planSchedule.
    require(dependencies.distinct().size == dependencies.size && id !in dependencies)
    // A blank string means the task has no earliest-date limit.
    val notBefore = json.getString("notBefore").takeIf { it.isNotBlank() }?.let(::planDate)
    return PlanTask(
        id = id,
        title = json.getString("title").planText(100, true),
        days = days,
        dependencies = dependencies,
        lag = lag,
        notBefore = notBefore,
        progress = progress,
        owner = json.getString("owner").planText(80),
        note = json.getString("note").planText(600)
    )
}

fun planProject(json: JSONObject): PlanProject {
    val id = json.getString("id")
    // The round trip accepts only the canonical lowercase form, and fromString throws on text that
    // is not a UUID.
    require(UUID.fromString(id).toString() == id)
    val array = json.getJSONArray("tasks")
    require(array.length() <= 200)
    val tasks = (0 until array.length()).map { planTask(array.getJSONObject(it)) }
    require(tasks.map { it.id }.distinct().size == tasks.size)
    // The schedule that also computes is thrown away; it runs only so that its failures reject the
    // project.
    return PlanProject(
        id = id,
        title = json.getString("title").planText(100, true),
        start = planDate(json.getString("start")),
        note = json.getString("note").planText(1_200),
        tasks = tasks
    ).also(::planSchedule)
}

fun planSchedule(project: PlanProject): List<PlannedTask> {
    val byId = project.tasks.associateBy(PlanTask::id)
    // 1 = being visited, 2 = scheduled
    val state = HashMap<Int, Int>()
    val planned = HashMap<Int, PlannedTask>()
    fun visit(id: Int): PlannedTask {
        // Results are memoised, so a predecessor shared by many tasks is scheduled once.
        planned[id]?.let { return it }
        // State 1 means the task is still on the recursion path, so reaching it again closes a
        // cycle.
        require(state[id] != 1) { "В зависимостях есть кольцо у задачи #$id" }
        val task = byId[id] ?: error("Предшественник #$id не найден")
        state[id] = 1
        // Each predecessor's finish plus this task's lag plus one day gives a candidate start: a
        // predecessor finishing on 10 March with lag 2 gives 13 March.
        val afterDependencies = task.dependencies.fold(project.start) { latest, dependency ->
            maxOf(latest, visit(dependency).finish.plusDays(task.lag.toLong() + 1))
        }
        val start = maxOf(project.start, task.notBefore ?: project.start, afterDependencies)
        // Duration counts both ends, so a 3-day task starting on 13 March finishes on 15 March.
        val finish = start.plusDays(task.days.toLong() - 1)
        require(start.year in 1900..2100 && finish.year in 1900..2100) { "Рассчитанный план выходит за 2100 год" }
        return PlannedTask(task, start, finish).also { planned[id] = it; state[id] = 2 }
    }
    // The output keeps the input task order whatever order the recursion reaches tasks in.
    return project.tasks.map { visit(it.id) }
}

fun planSeed(): JSONObject = JSONObject().put("schema", 1).put("package", BuildConfig.APPLICATION_ID).put("projects", JSONArray())

fun planProjects(root: JSONObject): List<PlanProject> {
    val array = root.getJSONArray("projects")
    return (0 until array.length()).map { planProject(array.getJSONObject(it)) }
}

fun planBookValid(root: JSONObject) {
    // Data carrying another schema number or application id is refused.
    require(root.get("schema").planInt() == 1 && root.getString("package") == BuildConfig.APPLICATION_ID)
    val array = root.getJSONArray("projects")
    // The limit is checked on the raw array before any project is parsed.
    require(array.length() <= 50)
    val projects = planProjects(root)
    require(projects.map { it.id }.distinct().size == projects.size)
}

fun planPut(root: JSONObject, project: PlanProject): JSONObject {
    val projects = planProjects(root)
    val exists = projects.any { it.id == project.id }
    // Replacing an existing project is still allowed when 50 are stored.
    require(exists || projects.size < 50) { "Достигнут лимит 50 проектов" }
    val list = if (exists) projects.map { if (it.id == project.id) project else it } else projects + project
    // The string round trip copies the root, so the caller's object is not changed, and the result
    // is checked again as a whole.
    return JSONObject(root.toString()).put("projects", JSONArray().apply { list.forEach { put(it.json()) } }).also(::planBookValid)
}

fun planRemove(root: JSONObject, id: String): JSONObject {
    // An id that matches no project leaves the list unchanged without an error.
    val array = JSONArray().apply { planProjects(root).filter { it.id != id }.forEach { put(it.json()) } }
    return JSONObject(root.toString()).put("projects", array)
}

fun planCsv(projects: List<PlanProject>): ByteArray {
    val rows = mutableListOf(listOf("Проект", "Начало проекта", "Номер задачи", "Задача", "Длительность календарных дней", "Предшественники", "Пауза после предшественников", "Не ранее", "Начало по плану", "Конец по плану", "Прогресс введён вручную %", "Ответственный", "Примечание"))
    projects.forEach { project ->
        planSchedule(project).forEach { item ->
            val task = item.task
            // Predecessor ids are joined with spaces, and an empty "not before" cell means no
            // limit.
            rows += listOf(project.title, project.start.toString(), task.id.toString(), task.title, task.days.toString(), task.dependencies.joinToString(" "), task.lag.toString(), task.notBefore?.toString().orEmpty(), item.start.toString(), item.finish.toString(), task.progress.toString(), task.owner, task.note)
        }
    }
    return deskCsv(rows)
}

fun planListPdf(project: PlanProject): ByteArray {
    val lines = mutableListOf("Проект: ${project.title}", "Начало: ${project.start}", "Все дни календарные; прогресс введён пользователем.")
    if (project.note.isNotBlank()) lines += "Примечание проекта: ${project.note}"
    planSchedule(project).forEach { item ->
        val task = item.task
        lines += ""
        lines += "#${task.id} · ${task.title}"
        lines += "${item.start} — ${item.finish} · ${task.days} дн. · прогресс ${task.progress}%"
        lines += "Предшественники: ${task.dependencies.joinToString(", ").ifEmpty { "нет" }} · пауза ${task.lag} дн."
        task.notBefore?.let { lines += "Не ранее: $it" }
        if (task.owner.isNotBlank()) lines += "Ответственный: ${task.owner}"
        if (task.note.isNotBlank()) lines += "Примечание: ${task.note}"
    }
    return deskPdf("Задачи проекта", lines)
}
