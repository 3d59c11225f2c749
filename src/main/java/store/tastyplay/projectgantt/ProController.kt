package store.tastyplay.projectgantt

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri

import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** The PRO screen of one activity. */
class ProController(private val activity: ComponentActivity) {
    init {
        // Coming back from the shop resumes the activity; the new revision makes the UI read the
        // purchase state again.
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) ProUi.revision++ })
    }

    fun show() {
        val dialog = AlertDialog.Builder(activity)
            .setTitle(BuildConfig.PRO_NAME)
            .setMessage("${BuildConfig.PRO_VALUE}\n\n${BuildConfig.PRO_VALUE_LONG}.\n\nЦена: ${BuildConfig.PRO_PRICE_RUB} ₽")
            .setNegativeButton("Закрыть", null)
        if (BuildConfig.COMMERCE_READY) dialog.setPositiveButton("Купить в Lava") { _, _ ->
            val page = Uri.parse(BuildConfig.COMMERCE_URL).buildUpon().appendQueryParameter("product", BuildConfig.PRO_PRODUCT).build()
            runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, page)) }.onFailure { deskToast(activity, "Не удалось открыть браузер") }
        }
        dialog.show()
    }
}
