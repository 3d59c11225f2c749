/*
 * Wraps planBookValid as a function object that takes a JSON book.
 */
package store.tastyplay.projectgantt

import org.json.JSONObject

internal object PlanBookValidRef: (JSONObject) -> Unit {
	override fun invoke(book: JSONObject) = planBookValid(book)
}
