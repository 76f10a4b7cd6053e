/*
 * Renders optional numbers, dates and clock readings as display strings. Number output is pinned
 * to Locale.US so separators ignore the device locale, and a null or NaN value becomes an en-dash,
 * while dates return an empty string for blank input. Below Fmt sit the org.json readers the
 * screens take those values from.
 */
package au.com.dalvevel.watch.data

import java.time.Instant
import java.time.LocalDate
import java.time.Month
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Number/date/clock formatting: missing values are en-dashes (–), units kWh/kW, money with
 * thousands separators.
 */
object Fmt {
    private val au = Locale("en", "AU") // en_AU date/time conventions.
    private val dayFmt = DateTimeFormatter.ofPattern("d MMM yyyy", au)
    private val shortFmt = DateTimeFormatter.ofPattern("d MMM", au)
    private val timeFmt = DateTimeFormatter.ofPattern("h:mm a", au)

    /**
     * Money with a real minus sign (−$0.24, not a $-0.24). Cents are shown when asked for, or
     * for amounts under $100 that have them.
     */
    fun money(v: Double?, cents: Boolean = false): String {
        if (v == null || v.isNaN()) return "–"
        // The −0.004 threshold keeps tiny negatives such as −0.001, which round to 0, from showing
        // a minus sign.
        val neg = v < -0.004
        val m = abs(v)
        // Cents show for values under 100 that have a fraction above 0.004: 12.5 gives "$12.50",
        // 12 gives "$12", and 150.75 gives "$151".
        val body = if (cents || m < 100 && m % 1 > 0.004) "%,.2f".format(Locale.US, m)
        else "%,.0f".format(Locale.US, m)
        return "${if (neg) "−" else ""}$$body"
    }

    /** Keeps small-magnitude precision ("9.98") rather than rounding everything to a whole number. */
    fun num(v: Double?, dp: Int = 1): String {
        if (v == null || v.isNaN()) return "–"
        val decimals = if (abs(v) >= 100) 0 else dp // ≥100 → 0dp.
        return String.format(Locale.US, "%,.${decimals}f", v)
    }

    /** [num] with one decimal when [decimals] is set, else a whole number. */
    fun num(v: Double?, decimals: Boolean): String = num(v, if (decimals) 1 else 0)

    /** kWh → MWh once ≥1000. */
    fun kwh(v: Double?): String {
        if (v == null || v.isNaN()) return "–"
        // MWh values go through num with two decimals, which num drops once the value reaches 100:
        // 2500 kWh gives "2.50 MWh".
        return if (abs(v) >= 1000) "${num(v / 1000, 2)} MWh" else "${num(v)} kWh"
    }

    fun kw(v: Double?): String {
        if (v == null || v.isNaN()) return "–"
        // Values below 10 get two decimals and values from 10 up get one: 3.456 gives "3.46 kW"
        // and 12.34 gives "12.3 kW".
        val decimals = if (abs(v) >= 10) 1 else 2
        return "${String.format(Locale.US, "%,.${decimals}f", v)} kW"
    }

    fun pct(v: Double?): String = if (v == null || v.isNaN()) "–" else "${v.roundToInt()}%"

    /** Watt-hours as a whole number ("12,345 Wh"). */
    fun watts(v: Double?): String = if (v == null || v.isNaN()) "–" else "${num(v, 0)} Wh"

    /** A month number 1-12 as its short name ("Apr"). */
    fun month(m: Int): String = Month.of(m).getDisplayName(TextStyle.SHORT, au)

    /**
     * A yyyy-MM-dd date as "15 Apr 2026" (or "15 Apr" without the year); unparseable input
     * is returned unchanged.
     */
    fun date(ymd: String?, withYear: Boolean = true): String {
        if (ymd.isNullOrBlank()) return ""
        return try {
            // Only the first ten characters are parsed, so a value with a trailing time part still
            // yields its date.
            LocalDate.parse(ymd.take(10)).format(if (withYear) dayFmt else shortFmt)
        } catch (e: Exception) {
            ymd
        }
    }

    /**
     * ISO timestamp → "15 Apr 2026, 2:30 pm" in Brisbane time. Input without a time part, or
     * that can't be parsed, falls back to [date].
     */
    fun whenText(raw: String?): String {
        if (raw.isNullOrBlank()) return ""
        return try {
            if (!raw.contains("T")) return date(raw)
            // A timestamp with no offset fails both parsers and falls back, through the outer
            // catch, to its date alone.
            val inst = try {
                OffsetDateTime.parse(raw).toInstant()
            } catch (e: Exception) {
                Instant.parse(raw)
            }
            val z = inst.atZone(ZoneId.of("Australia/Brisbane"))
            "${z.format(dayFmt)}, ${z.format(timeFmt).lowercase(au)}"
        } catch (e: Exception) {
            date(raw)
        }
    }

    /** A clock reading ("1:30pm", "13:30", "1 pm") → its 0-95 quarter slot (96 for "24:00"), or null. */
    fun clockToQuarter(text: String): Int? {
        val m = Regex("""^\s*(\d{1,2})(?::(\d{2}))?\s*(am|pm)?\s*$""", RegexOption.IGNORE_CASE)
            .find(text) ?: return null
        val h0 = m.groupValues[1].toIntOrNull() ?: return null
        val min = m.groupValues[2].toIntOrNull() ?: 0
        val ap = m.groupValues[3].lowercase(Locale.ROOT)
        if (min !in 0..59) return null
        var h = h0
        if (ap == "pm" && h in 1..11) h += 12
        if (ap == "am" && h == 12) h = 0
        // Only a bare 24:00 maps to 96. "24:00am" or "24:30" fail the hour check below.
        if (ap.isEmpty() && h == 24 && min == 0) return 96 // end of day
        if (h !in 0..23) return null
        // Minutes are floored to the quarter: 1:44pm is 13·60 + 44 = 824, and 824 / 15 gives slot
        // 54.
        return (h * 60 + min) / 15
    }

    /** A duration in hours → "N min" / "N h" / "N h M min" / "N days". */
    fun hours(h: Double?): String {
        if (h == null || h.isNaN()) return "–"
        if (h >= 48) return "${num(h / 24, 1)} days"
        // Rounded to whole minutes first, so 1.999 h carries into "2 h".
        val total = (h * 60).roundToInt()
        // Durations under an hour read in minutes with a floor of 1, so 0.001 h reads "1 min".
        if (total < 60) return "${max(1, total)} min"
        val whole = total / 60
        // Example: 2.5 h is 150 min, split into whole 2 and mins 30, giving "2 h 30 min".
        val mins = total % 60
        return if (mins == 0) "$whole h" else "$whole h $mins min"
    }
}

/*
 * Null-tolerant accessors over org.json that turn absent keys, JSON null or non-numeric entries
 * into Kotlin null instead of the library's fallback values. A companion reader packs a positional
 * array into a Slot.
 */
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
