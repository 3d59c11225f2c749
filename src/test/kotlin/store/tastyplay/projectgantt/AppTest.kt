package store.tastyplay.projectgantt

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test fun startOpensOnTheEmptyProjectList() {
        app.onNodeWithText("Проект по дням").assertExists()
        app.onNodeWithText("Проектов пока нет", substring = true).assertExists()
    }
}
