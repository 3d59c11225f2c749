/*
 * Holds project data with its tasks; json() builds a JSONObject, writing start as ISO-8601 date
 * text and each task through its own json().
 */
package store.tastyplay.projectgantt

import java.time.LocalDate

import org.json.JSONArray
import org.json.JSONObject

/** A project with its tasks; serializes to JSON. */
data class PlanProject(val id: String, val title: String, val start: LocalDate, val note: String, val tasks: List<PlanTask>) {
	fun json(): JSONObject = JSONObject()
		.put("id", id).put("title", title).put("start", start.toString()).put("note", note)
		.put("tasks", JSONArray().apply { tasks.forEach { put(it.json()) } })
}
