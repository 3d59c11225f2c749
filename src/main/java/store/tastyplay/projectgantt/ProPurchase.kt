package store.tastyplay.projectgantt

import android.content.Context

import androidx.activity.ComponentActivity

/**
 * The purchase state saved on the device. Payment and its confirmation belong to the shop (Lava,
 * BuildConfig.COMMERCE_URL), a billing service that is not part of this app: nothing here marks
 * PRO paid, so until the shop's confirmation is stored this answers unpaid.
 */
class ProPurchase(private val activity: ComponentActivity) {
    fun active(): Boolean = activity.getSharedPreferences("pro", Context.MODE_PRIVATE).getBoolean(BuildConfig.PRO_PRODUCT, false)
}
