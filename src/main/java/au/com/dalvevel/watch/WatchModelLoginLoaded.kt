/*
 * Signs in and turns staff accounts away, and for customers returns the session, the chosen
 * system's details and its key, with any error message as the second value.
 */
package au.com.dalvevel.watch

import org.json.JSONObject

/** Sign in and load the customer’s session. */
internal suspend fun WatchModel.loginLoaded(
    username: String,
    password: String,
): Pair<Pair<Pair<JSONObject?, JSONObject?>, String>, String?> {
    return try {
        val session = api.login(username, password)
        // Staff sign-ins are turned away and their session is cleared.
        if (session.optBoolean("staff")) {
            api.clearSession()
            ((null to null) to "") to "This sign-in is for installers. Use Brightgrid Fleet on this phone."
        } else {
            // A blank key means no system was chosen, so the details stay null and the blank key
            // is returned.
            val found = chooseKey(session, "")
            ((session to (if (found.isBlank()) null else api.system(found))) to found) to null
        }
    } catch (exc: Exception) {
        ((null to null) to "") to (exc.message ?: "That didn’t work.")
    }
}
