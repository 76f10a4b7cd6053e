/*
 * Returns the value under key only when it is a JSONObject, otherwise null.
 */
package au.com.dalvevel.watch

import org.json.JSONObject

internal fun JSONObject.objOrNull(key: String): JSONObject? =
    if (has(key) && opt(key) is JSONObject) getJSONObject(key) else null
