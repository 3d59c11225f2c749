/*
 * Hosts the Compose UI: ProUi.install runs before setContent shows ProjectApp, and ProUi.release
 * runs before the activity's own teardown.
 */
package store.tastyplay.projectgantt

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState); ProUi.install(this); setContent { ProjectApp() }
	}
	override fun onDestroy() { ProUi.release(this); super.onDestroy() }
}
