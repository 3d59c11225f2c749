/*
 * Drives MainActivity's Compose UI under Robolectric through whole user flows: projects and tasks,
 * refusals shown as toasts, PRO gating, file export and JSON import. The helpers find nodes by
 * their visible Russian texts, so renaming a label or a message breaks these tests. File pickers
 * are answered by taking the activity's next intent started for a result and returning a content
 * URI. That URI is registered on Robolectric's content resolver with an in-memory stream, so the
 * test sees exactly the bytes the app wrote or read.
 */
package store.tastyplay.projectgantt

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    /**
     * index picks among nodes with the same text; for example, Изменить at 0 is the first task
     * card's button. performScrollTo brings the node into view inside the sections' vertical
     * scrolls before the click.
     */
    private fun click(text: String, index: Int = 0) = app.onAllNodesWithText(text)[index].performScrollTo().performClick()
    private fun fill(label: String, value: String) = app.onNodeWithText(label).performTextReplacement(value)
    /**
     * A partial text is enough, so shows("Ремонт") also passes on Ремонт кухни.
     */
    private fun shows(text: String) = app.onNodeWithText(text, substring = true).assertExists()
    /**
     * Only the latest toast is returned, so each assertion has to follow its action directly.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun newProject(title: String, start: String) {
        click("Новый проект"); fill("Название", title); fill("Начало (ГГГГ-ММ-ДД)", start); app.onNodeWithText("Сохранить").performClick()
    }

    /**
     * Fields not filled keep the form's defaults: no not-before date and progress 0.
     */
    private fun addTask(title: String, days: String, predecessors: String = "", lag: String = "0") {
        click("Добавить задачу")
        fill("Название", title); fill("Длительность (дней)", days); fill("Предшественники (номера задач)", predecessors); fill("Пауза после предшественников (дней)", lag)
        app.onNodeWithText("Сохранить").performClick()
    }

    /** Stands for the shop's confirmation, which only the tests give. */
    private fun paid() = app.activity.getSharedPreferences("pro", Context.MODE_PRIVATE).edit().putBoolean(BuildConfig.PRO_PRODUCT, true).commit()

    /** Answers the system's document picker with uri. */
    private fun pick(uri: Uri) {
        // Returns RESULT_OK with uri as data to the intent the app started for a result.
        // waitForIdle lets the result callback and the recomposition finish before the test
        // asserts anything.
        val request = shadowOf(app.activity).nextStartedActivityForResult
        shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        app.waitForIdle()
    }

    /** Clicks a saving action and returns the bytes written to the picked file. */
    private fun save(action: String): String {
        // The stream's hash is put in the URI so each call registers its own target.
        val out = ByteArrayOutputStream(); val uri = Uri.parse("content://saved/${out.hashCode()}")
        shadowOf(app.activity.contentResolver).registerOutputStream(uri, out)
        click(action); pick(uri)
        return out.toString(Charsets.UTF_8.name())
    }

    /** Clicks an opening action and picks a file holding text. */
    private fun open(action: String, text: String) {
        // The URI is derived from the text's hash, so the same text always maps to the same URI.
        val uri = Uri.parse("content://picked/${text.hashCode()}")
        shadowOf(app.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(text.toByteArray()))
        click(action); pick(uri)
    }

    @Test fun startOpensOnTheEmptyProjectList() {
        shows("Проект по дням")
        shows("Проектов пока нет")
    }

    /**
     * The empty title is refused first, so the date is checked only once a title is filled. The
     * form stays open between attempts, which is why fill works without reopening it.
     */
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

    /**
     * Демонтаж runs 3 days from 2026-05-04, ending 05-06. Стены has a pause of 2 days, leaving
     * 05-07 and 05-08 free, so it starts 05-09 and ends 05-10. Making #1 depend on #2 closes a
     * loop and is refused. Deleting #1 is refused because #2 names it; deleting #2 works. 2,5 is
     * refused as not a whole number.
     */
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

    /**
     * Passes only if the saved book outlives the activity and is not just held in composition
     * state.
     */
    @Test fun theBookIsThereAfterTheActivityIsRecreated() {
        newProject("Ремонт", "2026-05-04")
        app.activityRule.scenario.recreate()
        shows("Начало 2026-05-04 · задач: 0")
    }

    /**
     * Without the flag in preferences, a CSV export shows a toast and the PRO dialog and starts no
     * picker. The buy button exists only when COMMERCE_READY is true, and the expected URL depends
     * on this build's COMMERCE_URL and PRO_PRODUCT. Moving the activity through STARTED back to
     * RESUMED fires ON_RESUME, the event ProController watches, and the about tab then shows the
     * flag set by paid().
     */
    @Test fun proActionWithoutProShowsTheProScreenAndSavesNothing() {
        newProject("Ремонт", "2026-05-04"); click("Ремонт")
        click("Задачи CSV")
        assertEquals("Сохранение документа — функция PRO", toast())
        assertNull(shadowOf(app.activity).nextStartedActivity)
        val screen = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(BuildConfig.PRO_NAME, shadowOf(screen).title)
        screen.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val shop = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, shop.action)
        assertEquals("https://shop.example/apps-pay?product=store.tastyplay.projectgantt.pro.v1", shop.dataString)
        app.onNodeWithText("О приложении").performClick(); shows("PRO не активно")
        paid(); app.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.STARTED).moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
        shows("PRO активно")
    }

    /**
     * The month 2026-5 is refused before any picker opens. After that, each save checks only part
     * of the file: the %PDF header, or the quoted, semicolon-separated CSV header and row.
     */
    @Test fun paidProSavesTheGanttAndTaskPdfsAndBothCsvs() {
        paid()
        newProject("Ремонт", "2026-05-04"); click("Ремонт"); addTask("Демонтаж", "3")
        fill("Месяц диаграммы (ГГГГ-ММ)", "2026-5"); click("Гант PDF")
        assertEquals("Дата нужна в формате ГГГГ-ММ-ДД", toast())
        assertNull(shadowOf(app.activity).nextStartedActivity)
        fill("Месяц диаграммы (ГГГГ-ММ)", "2026-05")
        assertTrue(save("Гант PDF").startsWith("%PDF"))
        assertEquals("Файл сохранён", toast())
        assertTrue(save("Задачи PDF").startsWith("%PDF"))
        assertTrue(save("Задачи CSV").contains("\"Номер задачи\";\"Задача\""))
        app.onNodeWithText("Копия").performClick()
        assertTrue(save("Все проекты CSV").contains("\"Ремонт\";\"2026-05-04\";\"1\";\"Демонтаж\";\"3\""))
    }

    /**
     * The copy is written from the about tab, and then the project is deleted. Importing the copy
     * with another package name and importing broken text both leave the list empty. Only the
     * unchanged copy brings the project back, with its one task.
     */
    @Test fun jsonCopyOfTheBookImportsBackAndAFileOfAnotherAppIsRefused() {
        newProject("Ремонт", "2026-05-04"); click("Ремонт"); addTask("Демонтаж", "3")
        app.onNodeWithText("О приложении").performClick()
        val copy = save("Сохранить копию книги JSON")
        assertEquals("Демонтаж", JSONObject(copy).getJSONArray("projects").getJSONObject(0).getJSONArray("tasks").getJSONObject(0).getString("title"))
        app.onNodeWithText("Проекты").performClick(); click("Ремонт"); click("Удалить проект")
        app.onNodeWithText("Копия").performClick()
        open("Импорт проектов из копии JSON", JSONObject(copy).put("package", "other.app").toString())
        open("Импорт проектов из копии JSON", "{")
        app.onNodeWithText("Проекты").performClick(); shows("Проектов пока нет")
        app.onNodeWithText("Копия").performClick()
        open("Импорт проектов из копии JSON", copy)
        assertEquals("Импортировано проектов: 1", toast())
        app.onNodeWithText("Проекты").performClick(); shows("Начало 2026-05-04 · задач: 1")
    }

    /**
     * The expected URL, support address and version come from this build's configuration.
     */
    @Test fun aboutOpensThePrivacyPageAndShowsSupportAndVersion() {
        app.onNodeWithText("О приложении").performClick()
        click("Условия и конфиденциальность")
        val browser = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://apps.example/privacy", browser.dataString)
        shows("Поддержка: support@apps.example"); shows("Версия 1.0.0")
    }
}
