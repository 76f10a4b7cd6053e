/*
 * Fetches system JSON for key k; any exception reaches the caller.
 */
package au.com.dalvevel.watch

import org.json.JSONObject

internal suspend fun WatchModel.reloadSystem(k: String): JSONObject = api.system(k)
