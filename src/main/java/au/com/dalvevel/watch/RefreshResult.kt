/*
 * Turns a refresh into a pair: either a triple of profile, key and system, or an error string.
 */
package au.com.dalvevel.watch

import au.com.dalvevel.watch.data.ApiException
import org.json.JSONObject

// Loads the profile (unless already known) and the system for the chosen key;
// on failure the second value carries the error, "auth" for a 401.
internal suspend fun WatchModel.refreshResult(
    hadMe: Boolean,
    currentKey: String,
): Pair<Triple<JSONObject?, String, JSONObject>?, String?> = try {
    val me = if (hadMe) null else api.me()
    // A null me (profile already held) keeps currentKey; otherwise chooseKey picks the key from
    // the fresh profile.
    val k = if (me != null) chooseKey(me, currentKey) else currentKey
    Triple(me, k, api.system(k)) to null
} catch (e: ApiException) {
    null to if (e.code == 401) "auth" else e.message
} catch (e: Exception) {
    null to e.message
}
