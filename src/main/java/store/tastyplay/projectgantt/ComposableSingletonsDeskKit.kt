package store.tastyplay.projectgantt

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds the dialog button labels as single shared lambdas, so each getter returns the same
 * instance rather than building a new lambda per call.
 */
public object ComposableSingletonsDeskKit {
  private var lambda1364464341: @Composable() (RowScope.() -> Unit) = @Composable {
    Text("Отмена")
  }

  /**
   * Typed as a RowScope receiver, so it only fits slots that take row content, such as a button's
   * content.
   */
  private var lambda1075644951: @Composable() (RowScope.() -> Unit) = @Composable {
    Text("Сохранить")
  }

  public fun getLambda1364464341(): @Composable() (RowScope.() -> Unit) = lambda1364464341

  public fun getLambda1075644951(): @Composable() (RowScope.() -> Unit) = lambda1075644951
}
