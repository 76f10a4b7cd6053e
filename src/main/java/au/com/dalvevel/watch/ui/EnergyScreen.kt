/*
 * Renders the energy page from the JSON object held in `WatchModel.energy`, requesting it when the
 * model has none. The range chips, back/forward buttons and bar taps call `chooseRange`,
 * `shiftEnergy` and `drillEnergy` on the model, and the page redraws from whatever `energy` then
 * holds. `LoadsCard` fetches `model.loads` for the shown day and keeps its form state per date. It
 * sends every label, tag, removal and mark through `model.act` with the "loads" target, and shows
 * the returned message in one shared line. `quarterTime` and `energyPeriodLabel` format
 * quarter-hour indices and the period heading.
 */
package au.com.dalvevel.watch.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import au.com.dalvevel.watch.WatchModel
import au.com.dalvevel.watch.data.Fmt
import au.com.dalvevel.watch.data.arr
import au.com.dalvevel.watch.data.bool
import au.com.dalvevel.watch.data.dbl
import au.com.dalvevel.watch.data.obj
import au.com.dalvevel.watch.data.objects
import au.com.dalvevel.watch.data.str

/**
 * Your energy. The page shows, in order:
 *   1. a period strip (Day / Week / Month / Year / All) with back/forward
 *      navigation,
 *   2. "right now" for a day — a grid-off notice and the live flow,
 *   3. the period's totals as labelled metrics,
 *   4. the chart for the period: a slot chart for a day, or a per-date bar
 *      chart for anything longer — tapping a bar opens that date,
 *   5. and, on a day where the site and page allow it, the detected big loads.
 */
@Composable
fun EnergyScreen(model: WatchModel) {
    // Keyed on `model.key`, so the effect reruns when the key changes, but it only calls
    // `loadEnergy` while `energy` is still null; if data is already held, nothing is requested.
    LaunchedEffect(model.key) { if (model.energy == null) model.loadEnergy() }
    // Read once per composition; it stays null until the model has loaded, and every section below
    // derives from this snapshot.
    val e = model.energy

    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        SectionTitle("Your energy")

        // — Period strip: range buttons + back/forward (All has no single date to shift).
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // The first string of each pair must match the values `model.energyRange` holds,
            // because a chip is selected only when the two are equal.
            listOf("day" to "Day", "week" to "Week", "month" to "Month", "year" to "Year", "all" to "All").forEach { (range, label) ->
                FilterChip(
                    selected = model.energyRange == range,
                    onClick = { model.chooseRange(range) },
                    label = { Text(label) }
                )
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Disabled for "all" because that range has no date to step from; the forward button
            // below uses the same test.
            TextButton(onClick = { model.shiftEnergy(-1) }, enabled = model.energyRange != "all") { Text("‹ Back") }
            // Shows "…" while `e` is null, so the strip and its buttons stay usable during
            // loading.
            Text(
                energyPeriodLabel(e, model.energyRange),
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold
            )
            TextButton(onClick = { model.shiftEnergy(1) }, enabled = model.energyRange != "all") { Text("Forward ›") }
        }

        // The error is drawn whenever one is set, so it can appear above data that is still on
        // screen.
        model.energyError?.let { Text(it, color = bad) }
        // Returning from the Column keeps the title and period strip but skips every data section
        // until `energy` arrives.
        if (e == null) { Muted("Loading…"); return@Column }

        // — Right now (day only): the grid-off notice, then the live flow.
        val now = e.obj("now")
        // Requires both a "now" object and the day range; a week or longer response that carries
        // "now" still shows nothing here.
        if (now != null && model.energyRange == "day") {
            WatchCard {
                SectionTitle("Right now")
                if (now.bool("gridOff")) {
                    Text(
                        "The grid’s off. Your battery is running the home.",
                        color = warn,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                LiveFlow(now)
            }
        }

        // — The period's totals; only the columns the site has are shown.
        val totals = e.obj("totals")
        // When "has" is missing, every `has?.bool(...) == true` test below is false, so only the
        // solar metric is shown.
        val has = e.obj("has")
        if (totals != null) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                maxItemsInEachRow = 2
            ) {
                // The "p" total is always shown; the other keys appear only behind their "has"
                // flag, and grid and battery each add two metrics together.
                Metric("Solar made", Fmt.kwh(totals.dbl("p")))
                if (has?.bool("load") == true) Metric("Home used", Fmt.kwh(totals.dbl("l")), color = home)
                if (has?.bool("grid") == true) {
                    Metric("Bought", Fmt.kwh(totals.dbl("i")), color = bought)
                    Metric("Sent to the grid", Fmt.kwh(totals.dbl("x")), color = exported)
                }
                if (has?.bool("battery") == true) {
                    Metric("Into the battery", Fmt.kwh(totals.dbl("c")), color = charged)
                    Metric("Out of the battery", Fmt.kwh(totals.dbl("d")), color = discharged)
                }
            }
        }

        // — The chart itself.
        WatchCard {
            if (model.energyRange == "day") {
                // The scrubbable day chart with where the energy went; it reads the day's
                // "slots" and "totals" itself.
                EnergyStage(e)
            } else {
                val rows = e.arr("rows")?.objects() ?: emptyList()
                // A row without "p" counts as 0 instead of being dropped, so bar index i always
                // matches `rows[i]` for the tap handler.
                val vals = rows.map { (it.dbl("p") ?: 0.0).toFloat() }
                // Dates use the short form for every range except week.
                val labels = rows.map { Fmt.date(it.str("date"), withYear = model.energyRange == "week") }
                // `getOrNull` ignores an index outside the rows, and a row without a "date"
                // ignores the tap.
                BarChart(vals, labels, barColor = solar) { i ->
                    rows.getOrNull(i)?.str("date")?.let { model.drillEnergy(it) }
                }
                Muted("Tap a date to open it.")
            }
        }

        // — Big loads: only for a day, when the site has home usage and the page offers loads.
        if (model.energyRange == "day" && has?.bool("load") == true && model.page?.bool("loads") == true) {
            // `optString` returns an empty string when "date" is absent, and `LoadsCard` then
            // skips its request.
            LoadsCard(model, e.optString("date"))
        }
    }
}

/**
 * Shows the detected loads for one date, with controls to label, name or remove them and to mark a
 * new load by clock times.
 */
@Composable
private fun LoadsCard(model: WatchModel, date: String) {
    // Keyed on the date, so moving to another day requests that day's loads, while a blank date
    // never requests.
    LaunchedEffect(date) { if (date.isNotBlank()) model.loadLoads(date) }
    val env = model.loads
    // Reads the payload from a "result" wrapper when one is present, otherwise from the envelope
    // itself.
    val r = env?.let { it.obj("result") ?: it }

    // Per-card UI state, reset when the day changes.
    var openName by androidx.compose.runtime.remember(date) { androidx.compose.runtime.mutableStateOf<String?>(null) }
    // Holds the id of the load whose kind picker is open, so at most one picker shows at a time;
    // `openName` works the same way for the name field.
    val openNoState = androidx.compose.runtime.remember(date) { androidx.compose.runtime.mutableStateOf<String?>(null) }
    var openNo by openNoState
    var nameDraft by androidx.compose.runtime.remember(date) { androidx.compose.runtime.mutableStateOf("") }
    // Starts true, but the "all" flag is only sent when the load has look-alikes.
    var alsoAll by androidx.compose.runtime.remember(date) { androidx.compose.runtime.mutableStateOf(true) }
    // The mark-by-time form.
    var markOpen by androidx.compose.runtime.remember(date) { androidx.compose.runtime.mutableStateOf(false) }
    var markFrom by androidx.compose.runtime.remember(date) { androidx.compose.runtime.mutableStateOf("") }
    var markTo by androidx.compose.runtime.remember(date) { androidx.compose.runtime.mutableStateOf("") }
    var markName by androidx.compose.runtime.remember(date) { androidx.compose.runtime.mutableStateOf("") }
    // One message line shared by every action on the card, reset along with the other state when
    // the date changes.
    val msgState = androidx.compose.runtime.remember(date) { androidx.compose.runtime.mutableStateOf<String?>(null) }
    var msg by msgState

    WatchCard {
        SectionTitle("Big loads")
        when {
            env == null -> Muted("Looking for big loads…")
            // A lock flag at either the envelope or the result level hides the whole card body.
            env.bool("locked") || r?.bool("locked") == true ->
                Muted("Energy insights are part of the Solpac Watch upgrade.")
            else -> {
                val why = r?.str("why")
                // The "why" text replaces the card only when there is no "loads" array;
                // `return@WatchCard` then skips the tags and the mark form too.
                if (!why.isNullOrBlank() && r?.arr("loads") == null) {
                    Muted(why)
                    return@WatchCard
                }
                val loads = r?.arr("loads")?.objects() ?: emptyList()
                val kinds = r?.arr("kinds")?.objects() ?: emptyList()
                // An empty list shows "why" when it has text, otherwise a fixed message, and the
                // tags and mark form still follow.
                if (loads.isEmpty()) Muted(r?.str("why").orEmpty().ifBlank { "No big loads found that day." })
                loads.forEach { ld ->
                    val lid = ld.str("id")
                    // A missing or blank label falls back to "A load".
                    val title = ld.str("label").ifBlank { "A load" }

                    // Title, time window, peak power and energy.
                    Text(title, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold)
                    // "a" and "b" are quarter indices; `optInt` gives 0 when one is absent, which
                    // `quarterTime` shows as 12 am.
                    Muted("${quarterTime(ld.optInt("a"))} to ${quarterTime(ld.optInt("b"))} · ${Fmt.kw(ld.dbl("kw"))} · ${Fmt.kwh(ld.dbl("kwh"))}")

                    // Controls: an unsaid load can take its suggested kind or a picked one; any load can take a typed name.
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                        // Only loads not yet labelled ("said" false) get the suggestion and picker
                        // buttons; labelled ones get "Rename" instead.
                        if (!ld.bool("said")) {
                            // Sends the load's own suggested "kind". Unlike the picker, it closes
                            // nothing on success and only sets the message.
                            TextButton(onClick = {
                                model.act(
                                    org.json.JSONObject().put("action", "load-label").put("date", date)
                                        .put("id", lid).put("kind", ld.str("kind")),
                                    "loads"
                                ) { msg = it }
                            }) { Text("Name this one") }
                            // Tapping the same load again closes its picker; tapping another load
                            // moves the picker to that load.
                            TextButton(onClick = { openNo = if (openNo == lid) null else lid }) {
                                Text("Pick a name")
                            }
                        }
                        // Clears the draft on every toggle, so reopening the field starts empty.
                        TextButton(onClick = {
                            openName = if (openName == lid) null else lid
                            nameDraft = ""
                        }) { Text(if (ld.bool("said")) "Rename" else "Type my own name") }
                    }
                    // Each button labels the load with that kind in one tap, or says it wasn't that.
                    if (openNo == lid) {
                        androidx.compose.foundation.layout.FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            KindButtons(model, date, lid, kinds, msgState, openNoState)
                        }
                    }
                    if (openName == lid) {
                        // Input is cut to 40 characters as it is typed.
                        androidx.compose.material3.OutlinedTextField(
                            value = nameDraft, onValueChange = { nameDraft = it.take(40) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Name") }, singleLine = true
                        )
                        // The look-alike toggle appears only when "like" is above 0, and its tick
                        // shows the current `alsoAll` value.
                        if (ld.optInt("like") > 0) {
                            TextButton(onClick = { alsoAll = !alsoAll }) {
                                Text(
                                    if (alsoAll) "✓ Name every look-alike (${ld.optInt("like")})"
                                    else "Name every look-alike (${ld.optInt("like")})"
                                )
                            }
                        }
                        // Rejects a blank draft before anything is sent. The name is trimmed, and
                        // "all" is true only when `alsoAll` is on and look-alikes exist.
                        TextButton(onClick = {
                            if (nameDraft.isBlank()) { msg = "Type a name for it."; return@TextButton }
                            val body = org.json.JSONObject().put("action", "load-tag").put("date", date)
                                .put("id", lid).put("name", nameDraft.trim())
                                .put("all", alsoAll && ld.optInt("like") > 0)
                            model.act(body, "loads") { msg = it; if (model.actionOk) openName = null }
                        }) { Text("Use this name") }
                    }
                }
                // Saved names, each of which can be removed.
                r?.arr("tags")?.objects()?.forEach { g ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                        Text(g.str("label"), color = MaterialTheme.colorScheme.onSurface)
                        // Removal reuses the tag edit action with an empty name and `remove` set
                        // to true.
                        TextButton(onClick = {
                            model.act(
                                org.json.JSONObject().put("action", "load-tag-edit").put("date", date)
                                    .put("tag", g.str("id")).put("name", "").put("remove", true),
                                "loads"
                            ) { msg = it }
                        }) { Text("Tidy away") }
                    }
                }
                // Toggles the form only; the typed values stay in place while it is hidden.
                TextButton(onClick = { markOpen = !markOpen }) {
                    Text(if (markOpen) "Hide" else "Name something by its time")
                }
                // A load marked by two clock times and a name.
                if (markOpen) {
                    // The time fields have no length cap; they are checked only when "Make it a
                    // load" is pressed.
                    androidx.compose.material3.OutlinedTextField(
                        value = markFrom, onValueChange = { markFrom = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("From") }, singleLine = true
                    )
                    androidx.compose.material3.OutlinedTextField(
                        value = markTo, onValueChange = { markTo = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("To") }, singleLine = true
                    )
                    androidx.compose.material3.OutlinedTextField(
                        value = markName, onValueChange = { markName = it.take(40) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Name") }, singleLine = true
                    )
                    // Checks run in order: the name first, then that both times parse, then that
                    // the end is after the start. Equal times are rejected as well.
                    TextButton(onClick = {
                        val a1 = Fmt.clockToQuarter(markFrom)
                        val b1 = Fmt.clockToQuarter(markTo)
                        if (markName.isBlank()) { msg = "Type a name for it."; return@TextButton }
                        if (a1 == null || b1 == null) { msg = "Use times like 6:30 am and 8 am."; return@TextButton }
                        if (b1 <= a1) { msg = "The end needs to be later than the start."; return@TextButton }
                        val body = org.json.JSONObject().put("action", "load-mark").put("date", date)
                            .put("a", a1).put("b", b1).put("name", markName.trim())
                        model.act(body, "loads") {
                            msg = it
                            // On success the form closes and the name clears, but the two times
                            // stay for the next mark.
                            if (model.actionOk) { markOpen = false; markName = "" }
                        }
                    }) { Text("Make it a load") }
                }
                // Drawn after everything else, so any action's result appears at the foot of the
                // card.
                msg?.let { Muted(it) }
            }
        }
    }
}

/** A quarter of the day as a clock time; each quarter is 15 minutes. */
private fun quarterTime(q: Int): String {
    // Example: q = 26 gives total 390, h24 6 and m 30, so the result is "6:30 am"; q = 48 gives
    // "12 pm", and q = 96 wraps to "12 am".
    val total = q * 15
    val h24 = (total / 60) % 24
    val m = total % 60
    // Maps hour 0 and hour 12 to 12, so midnight and noon read as 12 rather than 0.
    val h = (h24 % 12).let { if (it == 0) 12 else it }
    return "$h" + (if (m == 0) "" else ":${m.toString().padStart(2, '0')}") + (if (h24 < 12) " am" else " pm")
}

/** The shown period as a readable label, or "…" when there is nothing to show. */
private fun energyPeriodLabel(e: org.json.JSONObject?, range: String): String {
    // A null object gives "…", which is what the strip shows while loading.
    if (e == null) return "…"
    val from = e.str("from")
    val to = e.str("to")
    // Day uses "date", falling back to "from". All uses "since", or "All time" when it is blank.
    // Other ranges join "from" and "to" with a dash, dropping blank parts, so a missing end leaves
    // only the start.
    val text = when (range) {
        "day" -> Fmt.date(e.str("date").ifBlank { from })
        "all" -> e.str("since").ifBlank { null }?.let { "Since ${Fmt.date(it)}" } ?: "All time"
        else -> listOf(Fmt.date(from, withYear = range == "week"), Fmt.date(to))
            .filter { it.isNotBlank() }
            .joinToString(" – ")
    }
    // A label that comes out blank in any range still shows "…".
    return text.ifBlank { "…" }
}
