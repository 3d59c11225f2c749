/*
 * Tests the plan rules without any UI: scheduling, task limits, the 50-project cap, date parsing,
 * book validation and CSV escaping. Messages are compared exactly, so changing a rule's wording
 * means updating these tests. refused accepts any Exception and returns its message, and some
 * calls only check that something was thrown.
 */
package store.tastyplay.projectgantt

import java.time.LocalDate
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PlanRulesTest {
    private fun task(id: Int, days: Int = 1, dependencies: List<Int> = emptyList(), lag: Int = 0, notBefore: LocalDate? = null) =
        PlanTask(id, "Задача $id", days, dependencies, lag, notBefore, 0, "", "")

    private fun project(vararg tasks: PlanTask, id: String = deskId()) = PlanProject(id, "Проект", LocalDate.of(2026, 5, 4), "", tasks.toList())

    private fun refused(block: () -> Unit): String? = assertThrows(Exception::class.java, block).message

    /**
     * The project starts 2026-05-04. Task 2 takes 5 days and ends 05-08. Task 3 waits for the
     * later of task 1 (ending 05-06) and task 2 (ending 05-08), plus a lag of 1, so it starts
     * 05-10. Task 4 starts on its notBefore of 05-20. Task 5's January notBefore is before the
     * project start, so it starts 05-04.
     */
    @Test fun scheduleWaitsForTheLatestPredecessorPlusLagAndForNotBefore() {
        val plan = planSchedule(project(task(1, days = 3), task(2, days = 5), task(3, dependencies = listOf(1, 2), lag = 1), task(4, notBefore = LocalDate.of(2026, 5, 20)), task(5, notBefore = LocalDate.of(2026, 1, 1))))
        assertEquals(LocalDate.of(2026, 5, 8), plan[1].finish)
        assertEquals(LocalDate.of(2026, 5, 10), plan[2].start)
        assertEquals(LocalDate.of(2026, 5, 20), plan[3].start)
        assertEquals(LocalDate.of(2026, 5, 4), plan[4].start)
    }

    /**
     * The loop 1→3→2→1 is reported at #1. A 2-day task starting 2100-12-31 would end in 2101.
     */
    @Test fun scheduleRefusesCyclesMissingPredecessorsAndPlansPast2100() {
        assertEquals("В зависимостях есть кольцо у задачи #1", refused { planSchedule(project(task(1, dependencies = listOf(3)), task(2, dependencies = listOf(1)), task(3, dependencies = listOf(2)))) })
        assertEquals("Предшественник #7 не найден", refused { planSchedule(project(task(1, dependencies = listOf(7)))) })
        assertEquals("Рассчитанный план выходит за 2100 год", refused { planSchedule(project(task(1, notBefore = LocalDate.of(2100, 12, 31), days = 2))) })
    }

    /**
     * A whole number may arrive as the BigDecimal 2 (2.0 with trailing zeros stripped), but the
     * string "2" is refused. The two checks without a message cover a task that depends on itself
     * and a repeated predecessor.
     */
    @Test fun taskChecksItsLimitsAndWholeNumbers() {
        fun json(days: Any = 1, lag: Any = 0, progress: Any = 0, dependencies: List<Any> = emptyList()) = task(1).json().put("days", days).put("lag", lag).put("progress", progress).put("dependencies", JSONArray(dependencies))
        assertEquals(2, planTask(json(days = 2.0.toBigDecimal().stripTrailingZeros())).days)
        assertEquals("Нужно целое число", refused { planTask(json(days = "2")) })
        assertEquals("Длительность — 1–365 календарных дней", refused { planTask(json(days = 366)) })
        assertEquals("Пауза — 0–365 дней", refused { planTask(json(lag = -1)) })
        assertEquals("Прогресс — 0–100%", refused { planTask(json(progress = 101)) })
        refused { planTask(json(dependencies = listOf(1))) }
        refused { planTask(json(dependencies = listOf(2, 2))) }
        assertEquals("Название должно занимать одну текстовую строку", refused { planTask(json().put("title", "А\nБ")) })
    }

    /**
     * An existing id is replaced in place even at 50 projects and stays at index 0; a new id is
     * refused at 50, and removing one leaves 49.
     */
    @Test fun putReplacesTheSameIdEvenAtTheLimitButAddsNoFiftyFirst() {
        var book = planSeed()
        repeat(50) { book = planPut(book, project()) }
        val first = planProjects(book)[0]
        book = planPut(book, first.copy(title = "Новое"))
        assertEquals(50, planProjects(book).size)
        assertEquals("Новое", planProjects(book)[0].title)
        assertEquals("Достигнут лимит 50 проектов", refused { planPut(book, project()) })
        assertEquals(49, planProjects(planRemove(book, first.id)).size)
    }

    /**
     * Only the exact shape with four-digit years is read. A single-digit month or day, a plus
     * sign, a five-digit year and empty text all get the format message. 1899 gets the range
     * message, and 2026-02-30 only has to be refused.
     */
    @Test fun datesNeedTheExactShapeAndYears1900To2100() {
        assertEquals(LocalDate.of(2026, 2, 28), planDate("2026-02-28"))
        listOf("2026-5-4", "+2026-05-04", "12026-05-04", "").forEach { assertEquals("Дата нужна в формате ГГГГ-ММ-ДД", refused { planDate(it) }) }
        assertEquals("Даты поддерживаются в 1900–2100 годах", refused { planDate("1899-12-31") })
        refused { planDate("2026-02-30") }
    }

    @Test fun bookIsRefusedForAnotherPackageOrABrokenProject() {
        refused { planBookValid(planSeed().put("package", "other.app")) }
        refused { planBookValid(planSeed().put("projects", JSONArray().put(project(id = "ABC").json()))) }
    }

    /**
     * Each cell is quoted with inner quotes doubled, cells are joined by ; and rows end with CRLF
     * after a UTF-8 BOM. =1+1 and -x get a leading apostrophe, but -5 does not.
     */
    @Test fun csvQuotesCellsAndPrefixesFormulasButNotNumbers() {
        assertEquals("\uFEFF\"'=1+1\";\"-5\";\"'-x\";\"a \"\"b\"\"\"\r\n", deskCsv(listOf(listOf("=1+1", "-5", "-x", "a \"b\""))).toString(Charsets.UTF_8))
    }
}
