/*
 * Forwards a feature id to fetchFeature and returns its pair unchanged.
 */
package au.com.dalvevel.watch

import org.json.JSONObject

internal suspend fun WatchModel.loadFeatureJson(id: String): Pair<JSONObject?, String?> = fetchFeature(id)
