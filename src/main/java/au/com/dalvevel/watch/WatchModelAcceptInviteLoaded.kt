/*
 * Accepts an invite, then returns the session, the chosen system key and that system's details, or
 * null with the error message.
 */
package au.com.dalvevel.watch

import org.json.JSONObject

/** Accept an invite and load the resulting session. */
internal suspend fun WatchModel.acceptInviteLoaded(
    token: String,
    password: String,
): Pair<Triple<JSONObject, String, JSONObject?>?, String?> {
    return try {
        val success = api.invite(token, password)
        // Fall back to the current account when the invite response lists no systems.
        val session = if (success.optJSONArray("systems") == null) api.me() else success
        val chosen = chooseKey(session, "")
        // A blank chosen key skips the system call and leaves the third value null.
        Triple(session, chosen, if (chosen.isBlank()) null else api.system(chosen)) to null
    } catch (exc: Exception) {
        null to (exc.message ?: "That didn’t work.")
    }
}
