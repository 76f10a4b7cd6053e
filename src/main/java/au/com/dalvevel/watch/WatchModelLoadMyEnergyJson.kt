/*
 * Queries the energy dashboard for the current system with a range and date, and returns it or
 * null with the error message.
 */
package au.com.dalvevel.watch

import org.json.JSONObject

/** Load the energy dashboard. */
internal suspend fun WatchModel.loadMyEnergyJson(
    range: String,
    date: String,
): Pair<JSONObject?, String?> {
    return try {
        api.query(key, "myenergy", mapOf("range" to range, "date" to date)) to null
    } catch (exc: Exception) {
        null to (exc.message ?: "That didn’t load.")
    }
}
