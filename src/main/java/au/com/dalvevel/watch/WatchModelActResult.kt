/*
 * Posts a command for the current system and returns the reply, or null with the error message.
 */
package au.com.dalvevel.watch

import org.json.JSONObject

/** Run a command and return the response. */
internal suspend fun WatchModel.actResult(body: JSONObject): Pair<JSONObject?, String?> {
    return try {
        // put changes the caller's body in place and replaces any system value already in it.
        body.put("system", key)
        api.post(body) to null
    } catch (exc: Exception) {
        null to (exc.message ?: "That didn’t work.")
    }
}
