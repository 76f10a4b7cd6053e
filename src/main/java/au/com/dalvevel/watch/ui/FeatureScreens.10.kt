/*
 * Defines three read-only watch screens that fetch JSON through WatchModel.load and draw the
 * result. FeatureBody owns the shared title, loading and error handling for the performance and
 * commercial screens, and hands the decoded object to a content lambda. HistoryScreen repeats that
 * pattern itself because it reloads whenever the user changes the month or year. The commercial
 * screen also starts a PDF download through model.downloadFile and shows its progress text.
 */
package au.com.dalvevel.watch.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import au.com.dalvevel.watch.WatchModel
import au.com.dalvevel.watch.data.Fmt
import au.com.dalvevel.watch.data.arr
import au.com.dalvevel.watch.data.dbl
import au.com.dalvevel.watch.data.obj
import au.com.dalvevel.watch.data.objects
import au.com.dalvevel.watch.data.str
import org.json.JSONObject
import java.net.URLEncoder
import java.time.LocalDate

/* Shared title + loading/error scaffold for the read-only feature screens. */
@Composable
fun FeatureBody(model: WatchModel, title: String, content: @Composable (JSONObject) -> Unit) {
    // Both states start null, so the loading placeholder shows until the fetch finishes one way or
    // the other.
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    val key = model.key
    // Keyed on the system key, so the fetch runs again only when the key changes, not on every
    // recomposition. On success the error is cleared; on failure a null message falls back to a
    // fixed text.
    LaunchedEffect(key) {
        model.load { api.fetchMySolar(key) }.fold({ data = it; err = null }, { err = it.message ?: "Can't load" })
    }
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        ScreenTitle(title)
        // The weight makes the body take the height left under the title.
        Box(Modifier.weight(1f)) {
            when {
                // Data is checked before the error, so a stale error can never hide loaded
                // content.
                data != null -> FeatureColumn { content(data!!) }
                err != null -> TrackerMessage(err!!)
                else -> TrackerLoading("Loading…")
            }
        }
    }
}

/* ================= Performance monitoring ================= */
@Composable
fun PerformanceScreen(model: WatchModel) {
    FeatureBody(model, "Performance monitoring") { v ->
        val pr = dbl(v, "pr" ) ?: dbl(v, "performance_ratio")
        val avail = dbl(v, "availability")
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            ArcGauge(pr, target = 85.0, label = "Performance ratio", size = 92.dp, max = 100.0)
            ArcGauge(avail, target = 99.0, label = "Availability", size = 92.dp, max = 100.0)
        }
        // The raw value is divided by 1000 before display, so 4200 is shown as 4.2 in kWh/kWp; the
        // row is left out when the field is absent.
        dbl(v, "specific_yield_wh_kwp")?.let {
            Spacer(Modifier.height(8.dp))
            RowLine("Specific yield", Fmt.num(it / 1000, 2) + " kWh/kWp")
        }
        SectionTitle("Per inverter")

        // Joins the non-blank parts with a space, so a blank model with kind "String" gives
        // "String", and two blank parts give "Inverter".
        fun invLabel(o: JSONObject): String =
            listOf(s(o, "kind"), s(o, "model")).filter { it.isNotBlank() }.joinToString(" ").ifBlank { "Inverter" }

        // Accepts either the "inverters" key or the shorter "inv" key.
        val invs = arr(v, "inverters") ?: v.optJSONArray("inv")

        // With no inverter array, or an empty one, the message is shown and the lambda returns
        // early, so no rows are drawn.
        if (invs == null || invs.length() == 0) { Muted("No inverter data"); return@FeatureBody }
        val rows = objects(invs)

        for (r in rows) {
            Column(
                Modifier.padding(vertical = 6.dp).fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    invLabel(r),
                    color = WatchText,
                    style = MaterialTheme.typography.caption1,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Per-inverter gauges reuse the 85 target of the site gauge, but drawn smaller and
                // with no label.
                ArcGauge(dbl(r, "pr"), target = 85.0, size = 66.dp, max = 100.0)
            }
        }
    }
}

/* ================= Historical data ================= */
@Composable
fun HistoryScreen(model: WatchModel) {
    // Month and year start from today's date and are the only inputs that trigger a refetch.
    var month by remember { mutableIntStateOf(LocalDate.now().monthValue) }
    var year by remember { mutableIntStateOf(LocalDate.now().year) }
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // Keyed on both month and year, so crossing a year boundary also refetches.
    LaunchedEffect(month, year) {
        // Clearing both values first brings back the loading state while the new month is fetched.
        data = null; err = null
        model.load { api.fetchHistory(model.key, month, year) }
            .fold({ data = it }, { err = it.message })
    }
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        ScreenTitle("Historical data")
        Box(Modifier.weight(1f)) {
            when {
                data != null -> FeatureColumn {
                    val days = objects(arr(data!!, "days"))
                    if (days.isEmpty()) Muted("No generation recorded for this month")
                    else {
                        days.forEach { d ->
                            val lbl = d.opt("day")?.toString() ?: ""
                            // org.json opt returns null for a missing key, so kwh is null only
                            // when a day has neither "kwh" nor "Wh".
                            val kwh = d.opt("kwh") ?: d.opt("Wh")
                            val wh = dbl(d, "Wh")
                            // A "Wh" value wins and is formatted in watts. Otherwise the "kwh"
                            // value is shown, and " (est.)" is added when both keys are missing.
                            val value = when {
                                wh != null -> Fmt.watts(wh)
                                else -> Fmt.kwh(dbl(d, "kwh")) + if (kwh == null) " (est.)" else ""
                            }
                            RowLine(lbl, value)
                        }
                        // The footnote appears only when the response's "source" equals
                        // "lifemonitor".
                        s(data!!, "source").takeIf { it == "lifemonitor" }
                            ?.let { Muted("Estimated from lifetime readings") }
                    }
                }
                err != null -> TrackerMessage(err!!)
                else -> TrackerLoading("Loading…")
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
            GoldChip("‹", "prev") {
                // Stepping back from month 1 wraps to month 12 of the previous year, so January of
                // one year goes to December of the year before.
                if (month == 1) { month = 12; year-- } else month--
            }
            Spacer(Modifier.size(8.dp))
            Text("${Fmt.month(month)} $year", color = WatchText, style = MaterialTheme.typography.label2,
                maxLines = 1)
            Spacer(Modifier.size(8.dp))
            GoldChip("›", "next") {
                // Stepping forward from month 12 wraps to month 1 of the next year; neither
                // direction has a limit.
                if (month == 12) { month = 1; year++ } else month++
            }
        }
    }
}

/* ================= Commercial site performance ================= */
@Composable
fun CommercialScreen(model: WatchModel) {
    val context: Context = LocalContext.current
    FeatureBody(model, "Site performance") { v ->
        var status by remember { mutableStateOf<String?>(null) }
        // LocalDate.toString is ISO year-month-day, so the first seven characters give the
        // year-month string that the month list uses.
        val thisMonth = LocalDate.now().toString().take(7)
        // Newest month first; the current month is always offered even before the server lists it.
        val months = buildList {
            // Blank entries in the server's "months" array are dropped; a missing array counts as
            // empty.
            val listed = arr(v, "months")?.let { a ->
                (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }
            }
            // The reversal assumes the server lists months oldest first, so the result runs newest
            // first.
            addAll((listed ?: emptyList()).asReversed())
            // The current month is inserted at the front only if it isn't there already, so it is
            // never duplicated.
            if (!contains(thisMonth)) add(0, thisMonth)
        }
        // Default to the latest completed month when there is one.
        var selected by remember(months.joinToString()) {
            // Keyed on the joined month list, so the selection resets whenever the list changes.
            // Index 1 is the newest month after the current one; with only the current month that
            // month is picked, and an empty list gives "".
            mutableStateOf(months.getOrNull(1) ?: months.firstOrNull() ?: "")
        }

        obj(v, "month")?.let { m ->
            Muted("$thisMonth so far")
            RowLine("Energy", Fmt.kwh(dbl(m, "kwh")))
            dbl(m, "yield")?.let { RowLine("Yield", Fmt.num(it, 1) + " kWh/kWp") }
            // Performance ratio and availability come as fractions, so 0.82 is shown as 82.
            dbl(m, "pr")?.let { RowLine("Performance ratio", Fmt.pct(it * 100)) }
            dbl(m, "avail")?.let { RowLine("Availability", Fmt.pct(it * 100)) }
        }

        SectionTitle("Monthly O&M reports")
        for (ym in months) {
            TextButton(onClick = { selected = ym }) {
                Text(ym, fontWeight = if (ym == selected) FontWeight.Bold else FontWeight.Normal)
            }
        }
        status?.let { Muted(it) }
        // Disabled while nothing is selected or the model is busy, which prevents overlapping
        // downloads.
        GoldButton("Open report", enabled = selected.isNotBlank() && !model.busy) {
            // The callback passed to downloadFile overwrites this placeholder with whatever status
            // text the download reports.
            status = "Opening…"
            // Both the system key and the month are URL-encoded, so special characters in either
            // can't break the query string.
            model.downloadFile(
                context,
                "/api/my-solar.php?system=" + URLEncoder.encode(model.key, "UTF-8") +
                    "&commReport=1&ym=" + URLEncoder.encode(selected, "UTF-8") + "&dl=1",
                "OM-$selected.pdf"
            ) { status = it }
        }

        // The maintenance section is drawn only when "tasks" exists and holds at least one object.
        arr(v, "tasks")?.let { objects(it) }?.takeIf { it.isNotEmpty() }?.let { tasks ->
            SectionTitle("Maintenance")
            for (t in tasks) {
                Text(
                    str(t, "label"),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold
                )
                // Blank "last" or "due" values are turned into null and dropped, so the line shows
                // either part alone, both joined with " · ", or nothing.
                Muted(
                    listOfNotNull(
                        str(t, "last").ifBlank { null }?.let { "Last done $it" },
                        str(t, "due").ifBlank { null }?.let { "next $it" }
                    ).joinToString(" · ")
                )
            }
        }
    }
}
