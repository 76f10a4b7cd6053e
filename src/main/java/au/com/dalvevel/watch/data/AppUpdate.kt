/*
 * Turns a server's update-offer JSON into an AppOffer. It returns null for text that isn't JSON,
 * an explicit false ok flag, a missing or non-positive versionCode, or a link that is neither
 * https nor root-relative.
 */
package au.com.dalvevel.watch.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Parse an update-offer body into an [AppOffer], or null if it isn't an offer. `apk` may be
 * relative to [base]; a list of `notes` is joined into one string.
 */
fun parseAppOffer(text: String, base: String): AppOffer? {
    val o = try { JSONObject(text) } catch (e: Exception) { return null }
    if (o.has("ok") && !o.optBoolean("ok")) return null
    val versionCode = o.optLong("versionCode", 0L)
    if (versionCode <= 0) return null
    // The apk field wins, and url is read only when apk is blank.
    val raw = o.optString("apk").ifBlank { o.optString("url") }
    if (raw.isBlank()) return null
    val url = when {
        raw.startsWith("https://") -> raw
        raw.startsWith("/") -> base.trimEnd('/') + raw
        else -> return null
    }
    val notes = when (val n = o.opt("notes")) {
        is JSONArray -> (0 until n.length()).mapNotNull { n.optString(it).takeIf(String::isNotBlank) }.joinToString(" ")
        is String -> n
        else -> o.optString("summary")
    }
    return AppOffer(versionCode, o.optString("versionName").ifBlank { versionCode.toString() }, url, notes)
}
