/*
 * Exposes planSeed as a no-argument function object returning a JSONObject.
 */
package store.tastyplay.projectgantt

import org.json.JSONObject

internal object PlanSeedRef: () -> JSONObject { override fun invoke(): JSONObject = planSeed() }
