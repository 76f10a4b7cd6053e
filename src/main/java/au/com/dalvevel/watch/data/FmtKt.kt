/*
 * Null-tolerant accessors over org.json that turn absent keys, JSON null or non-numeric entries
 * into Kotlin null instead of the library's fallback values. A companion reader packs a positional
 * array into a Slot.
 */
@file:JvmName("FmtKt")

package au.com.dalvevel.watch.data

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.obj(s: String): JSONObject? = if (has(s) && !isNull(s)) optJSONObject(s) else null
fun JSONObject.arr(s: String): JSONArray? = if (has(s) && !isNull(s)) optJSONArray(s) else null
fun JSONObject.str(s: String): String = if (isNull(s)) "" else optString(s, "")
/**
 * optDouble yields NaN for a non-numeric string such as "abc", so such a value is treated as
 * absent.
 */
fun JSONObject.dbl(s: String): Double? = if (has(s) && !isNull(s) && !optDouble(s).isNaN()) optDouble(s) else null
fun JSONObject.bool(s: String): Boolean = optBoolean(s, false)

fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
fun JSONArray.doubles(): List<Double?> =
    (0 until length()).map { i -> if (isNull(i) || optDouble(i).isNaN()) null else optDouble(i) }

/** Reads the first seven positional values into a [Slot]; missing ones are null. */
fun JSONArray.toSlot(): Slot = Slot(
    this.slotValue(0), this.slotValue(1), this.slotValue(2),
    this.slotValue(3), this.slotValue(4), this.slotValue(5),
    this.slotValue(6),
)

/**
 * An array shorter than seven leaves its trailing Slot fields null, and non-numeric entries become
 * null as well.
 */
private fun JSONArray.slotValue(i: Int): Double? =
    if (i < length() && !isNull(i) && !optDouble(i).isNaN()) optDouble(i) else null
