/*
 * Holds two composable RowScope lambdas, each showing one fixed text, created once with the object
 * and returned by getters so every caller gets the same instance.
 */
package store.tastyplay.projectgantt

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

public object ComposableSingletonsDeskKit {
  private var cancelLabel: @Composable() (RowScope.() -> Unit) = @Composable {
    Text("Отмена")
  }

  private var saveLabel: @Composable() (RowScope.() -> Unit) = @Composable {
    Text("Сохранить")
  }

  /**
   * Returns the stored lambda itself, not a new one.
   */
  public fun getCancelLabel(): @Composable() (RowScope.() -> Unit) = cancelLabel

  public fun getSaveLabel(): @Composable() (RowScope.() -> Unit) = saveLabel
}
