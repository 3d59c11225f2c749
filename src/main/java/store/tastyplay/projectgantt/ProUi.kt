/*
 * Keeps one ProController per activity and gates actions on the purchase state: install creates a
 * controller once per activity, show opens it, release drops it, and guard runs an action only
 * when ProPurchase reports an active purchase.
 */
package store.tastyplay.projectgantt

import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

import java.util.concurrent.ConcurrentHashMap

object ProUi {
    var revision by mutableIntStateOf(0)

    /**
     * Entries stay until release removes them, so each installed activity stays referenced until
     * then.
     */
    private val controllers = ConcurrentHashMap<ComponentActivity, ProController>()

    fun install(activity: ComponentActivity) {
        if (!controllers.containsKey(activity)) {
            controllers[activity] = ProController(activity)
        }
    }

    fun release(activity: ComponentActivity) {
        controllers.remove(activity)
    }

    fun show(activity: ComponentActivity) {
        controllers[activity]?.show()
    }

    /**
     * Runs the action while PRO is active; otherwise shows a message and
     * the PRO screen.
     */
    fun guard(
        activity: ComponentActivity,
        scope: String,
        action: () -> Unit,
    ) {
        if (ProPurchase(activity).active()) {
            action()
            return
        }
        Toast.makeText(
            activity,
            "$scope — функция PRO",
            Toast.LENGTH_LONG,
        ).show()
        // If no controller was installed for this activity, the toast still appears but no PRO
        // screen opens.
        show(activity)
    }
}
