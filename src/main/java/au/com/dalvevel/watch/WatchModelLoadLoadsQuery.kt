/*
 * Queries loads for one date on the current system, and on errors returns a JSON object marked ok
 * false instead of throwing.
 */
package au.com.dalvevel.watch

import org.json.JSONObject

/** Load daily load information. */
internal suspend fun WatchModel.loadLoadsQuery(date: String): JSONObject {
    return try {
        api.query(key, "loads", mapOf("date" to date))
    } catch (exc: Exception) {
        // A null exception message leaves out the message key, because put with a null value
        // removes it.
        JSONObject().put("ok", false).put("message", exc.message)
    }
}
