/*
 * Holds one plan entry's scheduling inputs and turns them into a JSONObject whose keys match the
 * property names.
 */
package store.tastyplay.projectgantt

import java.time.LocalDate

import org.json.JSONArray
import org.json.JSONObject

/**
 * In json(), dependencies become a JSONArray and a null notBefore is written as an empty string.
 */
data class PlanTask(
    val id: Int,
    val title: String,
    val days: Int,
    val dependencies: List<Int>,
    val lag: Int,
    val notBefore: LocalDate?,
    val progress: Int,
    val owner: String,
    val note: String,
) { fun json(): JSONObject = JSONObject()
    .put("id", id).put("title", title).put("days", days)
    .put("dependencies", JSONArray(dependencies)).put("lag", lag)
    .put("notBefore", notBefore?.toString() ?: "").put("progress", progress)
    .put("owner", owner).put("note", note) }
