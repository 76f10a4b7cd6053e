/*
 * Queries the bill for the current system key and returns it, or null with the error message.
 */
package au.com.dalvevel.watch

import org.json.JSONObject

/** Load the current bill. */
internal suspend fun WatchModel.loadBillLoaded(): Pair<JSONObject?, String?> {
    return try {
        api.query(key, "bill") to null
    } catch (exc: Exception) {
        null to (exc.message ?: "That didn’t load.")
    }
}
