package store.tastyplay.projectgantt

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    private fun click(text: String, index: Int = 0) = app.onAllNodesWithText(text)[index].performScrollTo().performClick()
    private fun fill(label: String, value: String) = app.onNodeWithText(label).performTextReplacement(value)
    private fun shows(text: String) = app.onNodeWithText(text, substring = true).assertExists()
    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun newProject(title: String, start: String) {
        click("Новый проект"); fill("Название", title); fill("Начало (ГГГГ-ММ-ДД)", start); app.onNodeWithText("Сохранить").performClick()
    }

    private fun addTask(title: String, days: String, predecessors: String = "", lag: String = "0") {
        click("Добавить задачу")
        fill("Название", title); fill("Длительность (дней)", days); fill("Предшественники (номера задач)", predecessors); fill("Пауза после предшественников (дней)", lag)
        app.onNodeWithText("Сохранить").performClick()
    }

    @Test fun startOpensOnTheEmptyProjectList() {
        shows("Проект по дням")
        shows("Проектов пока нет")
    }

    @Test fun createProjectRefusesAnEmptyTitleAndABadDate() {
        newProject("", "2026-05-04")
        assertEquals("Проверьте длину и содержание текста", toast())
        fill("Название", "Ремонт"); fill("Начало (ГГГГ-ММ-ДД)", "2026-5-4"); app.onNodeWithText("Сохранить").performClick()
        assertEquals("Дата нужна в формате ГГГГ-ММ-ДД", toast())
        fill("Начало (ГГГГ-ММ-ДД)", "2026-05-04"); app.onNodeWithText("Сохранить").performClick()
        shows("Начало 2026-05-04 · задач: 0")
    }

    @Test fun editAndDeleteAProject() {
        newProject("Ремонт", "2026-05-04")
        click("Ремонт"); click("Изменить проект")
        fill("Название", "Ремонт кухни"); fill("Примечание", "Без выходных"); app.onNodeWithText("Сохранить").performClick()
        shows("Ремонт кухни"); shows("Без выходных")
        click("Удалить проект")
        shows("Проектов пока нет")
    }

    @Test fun tasksGetPlannedAfterTheirPredecessorsAndACycleIsRefused() {
        newProject("Ремонт", "2026-05-04"); click("Ремонт")
        addTask("Демонтаж", "3")
        addTask("Стены", "2", predecessors = "1", lag = "2")
        shows("#1 · Демонтаж"); shows("2026-05-04 — 2026-05-06 · 3 дн.")
        shows("#2 · Стены"); shows("2026-05-09 — 2026-05-10 · 2 дн. · прогресс 0%"); shows("Предшественники: 1 · пауза 2 дн.")
        click("Изменить", 0); fill("Предшественники (номера задач)", "2"); app.onNodeWithText("Сохранить").performClick()
        assertEquals("В зависимостях есть кольцо у задачи #1", toast())
        app.onNodeWithText("Отмена").performClick()
        click("Удалить", 0)
        assertEquals("Предшественник #1 не найден", toast())
        click("Удалить", 1)
        app.onNodeWithText("#2 · Стены").assertDoesNotExist()
        addTask("Отделка", "2,5")
        assertEquals("Нужно целое число", toast())
    }

    @Test fun theBookIsThereAfterTheActivityIsRecreated() {
        newProject("Ремонт", "2026-05-04")
        app.activityRule.scenario.recreate()
        shows("Начало 2026-05-04 · задач: 0")
    }
}
