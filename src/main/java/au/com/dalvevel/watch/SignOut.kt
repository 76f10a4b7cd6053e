/*
 * Posts a signout action, ignores any failure, then clears the local session regardless.
 */
package au.com.dalvevel.watch

import org.json.JSONObject

internal suspend fun WatchModel.serverSignOut() {
    try {
        api.post(JSONObject().put("action", "signout"))
    } catch (_: Throwable) {
    }
    api.clearSession()
}
