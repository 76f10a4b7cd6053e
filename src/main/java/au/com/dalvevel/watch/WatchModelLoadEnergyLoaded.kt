/*
 * Fetches energy for the given key, range and date, and returns null with a message about the day
 * when that fails.
 */
package au.com.dalvevel.watch

import org.json.JSONObject

/** Load an energy range. */
internal suspend fun WatchModel.loadEnergyLoaded(
    k: String,
    range: String,
    date: String,
): Pair<JSONObject?, String?> {
    return try {
        api.energy(k, range, date) to null
    } catch (exc: Exception) {
        null to (exc.message ?: "That day didn’t load.")
    }
}
