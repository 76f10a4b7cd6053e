/*
 * The feature screens and sheets opened from the app: the bill, My energy, the read-only sheets,
 * reports, paperwork, account, service booking, performance, history, site performance and the
 * "Everything" list, with their private helpers. Each section opens with a comment saying what
 * it holds.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import au.com.dalvevel.watch.WatchApp
import au.com.dalvevel.watch.WatchModel
import au.com.dalvevel.watch.data.Fmt
import au.com.dalvevel.watch.data.WatchUrls
import au.com.dalvevel.watch.data.arr
import au.com.dalvevel.watch.data.bool
import au.com.dalvevel.watch.data.dbl
import au.com.dalvevel.watch.data.obj
import au.com.dalvevel.watch.data.objects
import au.com.dalvevel.watch.data.str
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.request.ImageRequest
import org.json.JSONObject
import java.net.URLEncoder
import java.time.LocalDate

/*
 * Two Compose screens show a JSON response held on WatchModel: a title, any error text, then a
 * loading note, an upgrade notice when "locked" is true, or content from the "result" object,
 * falling back to the whole response. BillScreen starts its own load, while FeatureBody only reads
 * featureBusy and featureJson and offers a back button.
 */
@Composable
fun BillScreen(model: WatchModel) {
    // Keyed on model.key, so the bill reloads when that value changes rather than on every
    // recomposition.
    LaunchedEffect(model.key) { model.loadBill() }
    val r = model.bill
    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SectionTitle("Your power bill")
        model.billError?.let { Text(it, color = bad) }
        when {
            r == null && model.billError == null -> Muted("Loading…")
            // With no data but an error, the error text above is the only content.
            r == null -> {}
            bool(r, "locked") -> Muted("This is part of the Solpac Watch upgrade.")
            else -> BillBody(model, (obj(r, "result") ?: r))
        }
    }
}
@Composable
fun FeatureBody(model: WatchModel, title: String, body: @Composable (JSONObject) -> Unit) {
    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TextButton(onClick = { model.closeFeature() }) { Text("← Back") }
        SectionTitle(title)
        model.featureError?.let { Text(it, color = bad) }
        val r = model.featureJson
        when {
            // If loading has finished without JSON, nothing shows below the title and any error.
            model.featureBusy && r == null -> Muted("Loading…")
            r == null -> {}
            bool(r, "locked") -> Muted("This is part of the Solpac Watch upgrade.")
            else -> body(obj(r, "result") ?: r)
        }
    }
}

/*
 * Draws the energy-usage screen from the model's feature JSON. The chosen range and date are local
 * state, and the model reloads the data whenever the key, range or date changes. Arrow taps and
 * range picks only change that state, and the effect then reloads. Open alerts can be dismissed
 * through an action that reloads the same view. Appliances are ordered by days times kW, with a
 * missing value counted as zero, so 3 days at 2 kW comes before 5 days at 1 kW.
 */
@Composable
fun MyEnergyScreen(model: WatchModel) {
  // Picking a range also clears date, so the next result's own date is adopted.
  var range by remember { mutableStateOf("day") }
  var date by remember { mutableStateOf("") }
  // A change to any of the three keys restarts the effect, so only the newest load keeps running.
  // The first load is sent with an empty date.
  LaunchedEffect(model.key, range, date) { model.loadMyEnergy(range, date) }

  Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
    TextButton(onClick = { model.closeFeature() }) { Text("Back") }
    SectionTitle("My energy")
    RowOfRanges(range) { range = it; date = "" }
    // Uses the nested "result" object when present, otherwise the whole feature JSON.
    val res = model.featureJson?.let { obj(it, "result") } ?: model.featureJson
    val error = model.featureError
    if (error != null) Text(error, color = bad)
    // Stops drawing the rest while nothing has arrived, though any error above is still shown.
    if (res == null) { Muted("Loading…"); return@Column }
    if (bool(res, "locked")) { Muted("Part of the Solpac Watch upgrade."); return@Column }
    // Setting date during composition changes an effect key, so an empty date becomes the result's
    // date and a second load follows with it.
    if (date.isBlank()) date = str(res, "date")
    // Date walker.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
      TextButton(onClick = { date = shiftDate(date, range, -1) }) { Text("◀") }
      Text(Fmt.date(date), color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold)
      TextButton(onClick = { date = shiftDate(date, range, +1) }) { Text("▶") }
    }
    // Learning state shows progress out of 7 days in place of the figures below.
    if (str(res, "state") == "learn") {
      Text("Learning your home", style = MaterialTheme.typography.titleMedium)
      Muted("${res.optInt("learnt")} of 7 days. ${str(res, "why")}")
      return@Column
    }
    val kpi = obj(res, "kpi")
    if (kpi != null) {
      RowLine("Used", Fmt.kwh(dbl(kpi, "home")))
      dbl(kpi, "perDay")?.let { RowLine("A day", Fmt.kwh(it)) }
      RowLine("Always on", Fmt.kw(dbl(kpi, "baseKw")))
      // toInt truncates, so 63.8 shows as 63%.
      dbl(kpi, "solarShare")?.let { RowLine("From solar", "${it.toInt()}%") }
      obj(kpi, "top")?.let { RowLine("Biggest user", "${str(it, "label")} · ${Fmt.kwh(dbl(it, "kwh"))}") }
    }
    // Alerts.
    arr(res, "alerts")?.let { objects(it) }?.filter { str(it, "state") == "open" }?.forEach { a ->
      WatchCard {
        Text(str(a, "title"), color = warn, fontWeight = FontWeight.SemiBold)
        if (str(a, "text").isNotBlank()) Text(str(a, "text"))
        // The reload uses the range and date captured when this card was drawn.
        TextButton(onClick = {
          model.act(JSONObject().put("action", "me-dismiss").put("id", str(a, "id"))) { model.loadMyEnergy(range, date) }
        }) { Text("Not anymore") }
      }
    }
    // Appliances, biggest first.
    arr(res, "apps")?.let { objects(it) }
      ?.sortedByDescending { (dbl(it, "days") ?: 0.0) * (dbl(it, "kw") ?: 0.0) }
      ?.forEach { a ->
        ApplianceCard(model, a, arr(res, "kinds")?.let { objects(it) } ?: emptyList(), range, date)
      }
    // Shown only when the result carries a rhythm object.
    obj(res, "rhythm")?.let { Muted("Usually quiet about ${str(it, "bed")} and awake about ${str(it, "wake")}.") }
    Muted("Worked out from your own readings. Names are a best guess until you say what an appliance is.")
  }
}

/*
 * Renders a bill JSON object as watch cards in Compose. A status message appears when the bill is
 * not ready. Usage totals and cost parts appear when a "sofar" key exists; otherwise the raw JSON
 * is shown. The editor is always drawn last.
 */
// Draws the bill body: the usage summary, the breakdown card (or the raw JSON when there
// is no summary yet) and the editor.
@Composable
private fun BillBody(model: WatchModel, bill: JSONObject) {
    // The message shows only when state is set, is not "ok" and "sofar" reads as null; a "pending"
    // bill with no "sofar" falls back to "Not ready yet." when its message is blank.
    if (str(bill, "state").isNotBlank() && str(bill, "state") != "ok" && bill.dbl("sofar") == null)
        Muted(str(bill, "message").ifBlank { "Not ready yet." })
    if (bill.has("sofar")) {
        WatchCard {
            RowLine("So far", Fmt.money(bill.dbl("sofar"), true))
            RowLine("Heading for", Fmt.money(bill.dbl("projected"), true))
            Muted(
                "${Fmt.date(str(bill, "from"), false)} to ${Fmt.date(str(bill, "to"), false)}" +
                    " · day ${bill.optInt("daysGone")} of ${bill.optInt("days")}"
            )
        }

        val parts = bill.obj("parts")
        // A missing breakdown or bands array gives an empty list, so the loop below draws nothing.
        val bands = bill.obj("breakdown")?.arr("bands")?.objects().orEmpty()
        // Bands are listed only inside the parts card, so without "parts" they are never shown.
        if (parts != null) {
            WatchCard {
                SectionTitle("What makes it up")
                RowLine("Daily supply", Fmt.money(parts.dbl("supply"), true))
                RowLine("Power bought", Fmt.money(parts.dbl("usage"), true))
                // The demand row is left out entirely when there is no demand value.
                parts.dbl("demand")?.let { RowLine("Demand", Fmt.money(it, true)) }
                RowLine("Solar credits", Fmt.money(parts.dbl("feed"), true))
                bands.forEach { band ->
                    Muted("${str(band, "name")} · ${Fmt.kwh(band.dbl("kwh"))} · ${Fmt.money(band.dbl("cost"), true)}")
                }
            }
        }
    } else JsonBlock(bill)

    // Drawn in every state, even when the bill is not ready.
    BillEditor(model, bill)
}

/*
 * Renders an editor for a JSON bill. One card sets the billing period and start date. A second
 * card lets the user pick a retailer and plan, and appears only when the bill carries a pick
 * object. Both cards send a bill-set action through model.act and show its reply in the shared
 * msg. State is keyed on the incoming JSON values, so fresh bill data resets the fields while
 * edits survive ordinary recomposition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BillEditor(model: WatchModel, bill: JSONObject) {
    // Any value other than quarter, including blank, becomes month, so the toggle below only flips
    // between those two.
    var every by remember(bill.str("every")) {
        mutableStateOf(if (bill.str("every") == "quarter") "quarter" else "month")
    }
    // A blank start falls back to the from value, so a bill holding only from shows that date.
    var start by remember(bill.str("start"), bill.str("from")) {
        mutableStateOf(bill.str("start").ifBlank { bill.str("from") })
    }
    // Not keyed to the bill, so a reply stays visible across refreshes, and replies from the
    // tariff save land here too.
    var msg by remember { mutableStateOf<String?>(null) }
    WatchCard {
        SectionTitle("Billing period")
        TextButton(onClick = { every = if (every == "month") "quarter" else "month" }) {
            Text(if (every == "month") "Monthly" else "Quarterly")
        }
        OutlinedTextField(
            value = start, onValueChange = { start = it }, modifier = Modifier.fillMaxWidth(),
            label = { Text("Start date") }, singleLine = true,
        )
        msg?.let { Muted(it) }
        GoldButton("Save", enabled = !model.busy, onClick = {
            model.act(JSONObject().put("action", "bill-set").put("every", every).put("start", start), "bill") { msg = it }
        })
    }

    // tariff.
    val pick = bill.obj("pick") ?: return
    val nets = pick.arr("nets")?.objects() ?: emptyList()
    val plansAll = pick.obj("plans")
    if (nets.isEmpty() && pick.arr("plans") == null) return

    var net by remember(pick.str("net")) {
        // With no saved net, exactly one network is chosen automatically, while two or more leave
        // it blank until the user picks.
        mutableStateOf(pick.str("net").ifBlank { nets.singleOrNull()?.str("id") ?: "" })
    }
    var netExpanded by remember { mutableStateOf(false) }
    // Plans are looked up under the selected net's id, so changing the retailer swaps this list.
    val plans = plansAll?.arr(net)?.objects() ?: emptyList()
    // Keyed on net, so switching retailer resets the plan to the saved tid instead of keeping a
    // plan from the old list.
    var tariff by remember(net) { mutableStateOf(pick.str("tid")) }
    var tarExpanded by remember { mutableStateOf(false) }
    WatchCard {
        SectionTitle("Tariff on your bill")
        // With one network or none the retailer picker is hidden and the preselected net is sent.
        if (nets.size > 1) {
            ExposedDropdownMenuBox(expanded = netExpanded, onExpandedChange = { netExpanded = it }) {
                OutlinedTextField(
                    value = nets.firstOrNull { it.str("id") == net }?.str("name") ?: net,
                    onValueChange = {}, readOnly = true, label = { Text("Retailer") },
                    modifier = Modifier.menuAnchor().fillMaxWidth(),
                )
                ExposedDropdownMenu(expanded = netExpanded, onDismissRequest = { netExpanded = false }) {
                    nets.forEach { n ->
                        DropdownMenuItem(
                            text = { Text(n.str("name")) },
                            onClick = { net = n.str("id"); netExpanded = false },
                        )
                    }
                }
            }
        }
        ExposedDropdownMenuBox(expanded = tarExpanded, onExpandedChange = { tarExpanded = it }) {
            OutlinedTextField(
                value = plans.firstOrNull { it.str("id") == tariff }?.str("name") ?: tariff,
                onValueChange = {}, readOnly = true, label = { Text("Plan") },
                modifier = Modifier.menuAnchor().fillMaxWidth(),
            )
            ExposedDropdownMenu(expanded = tarExpanded, onDismissRequest = { tarExpanded = false }) {
                plans.forEach { p ->
                    DropdownMenuItem(
                        text = { Text(p.str("name")) },
                        onClick = { tariff = p.str("id"); tarExpanded = false },
                    )
                }
            }
        }
        // Saving needs a non-blank plan id, while net is sent as it stands.
        GoldButton("Save tariff", enabled = !model.busy && tariff.isNotBlank(), onClick = {
            model.act(JSONObject().put("action", "bill-set").put("net", net).put("tid", tariff), "bill") { msg = it }
        })
    }
}

/*
 * Renders five feature screens (tonight's battery, off-grid hold, panel trends, tariff comparison
 * and energy insights). Each passes the model, a title and a content lambda to FeatureBody, and
 * the lambda receives a JSONObject `o`. The lambda reads fields through the str, dbl, obj and arr
 * helpers, formats values with Fmt, and lays them out as Text, Muted, WatchRow and WatchCard
 * elements. Absent arrays become empty lists, so a payload without them simply shows no rows or
 * cards.
 */
@Composable
fun NightScreen(model: WatchModel) = FeatureBody(model, "Battery tonight") { o ->
    Muted(str(o, "state").replace('_', ' '))
    Text(
        Fmt.pct(dbl(o, "soc_now")) + " now",
        style = MaterialTheme.typography.headlineMedium
    )
    Text(
        "will have " + Fmt.pct(dbl(o, "soc_end_est")) + " by morning",
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
    // When "items" is absent, arr yields null, the let is skipped and orEmpty gives an empty list,
    // so no rows are drawn.
    for (item in arr(o, "items")?.let { objects(it) }.orEmpty()) WatchRow(str(item, "text"))
}

@Composable
fun OffgridScreen(model: WatchModel) = FeatureBody(model, "Off the grid") { o ->
    Muted(str(o, "state").replace('_', ' '))
    val row = obj(o, "battery") ?: JSONObject()
    // Capacity is usable plus reserve, with each missing value counted as 0.0. For example, 8.0
    // usable and 2.0 reserve gives a total of 10.0.
    val total = (dbl(row, "usable_kwh") ?: 0.0) + (dbl(row, "reserve_kwh") ?: 0.0)
    Text(
        "usable ${Fmt.num(dbl(row, "usable_kwh"), 1)} of ${Fmt.num(total, 1)} kWh",
        style = MaterialTheme.typography.headlineSmall
    )
    Text(
        if (str(row, "can_hold_to_day") == "y") "holds through until the sun returns"
        else "will not hold overnight",
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
    for (item in arr(o, "items")?.let { objects(it) }.orEmpty()) WatchRow(str(item, "text"))
}

@Composable
fun TrendsScreen(model: WatchModel) = FeatureBody(model, "How your panels are doing") { o ->
    val items = arr(o, "findings")?.let { objects(it) } ?: emptyList()
    // This message appears only when there are no findings. A state of "ok" gives the all-clear,
    // and any other state shows the "why" text.
    if (items.isEmpty()) Text(
        if (str(o, "state") == "ok") "All clear. On sunny days your panels are making what they should."
        else str(o, "why"), color = ok
    )
    items.forEach { WatchCard { TrendsCardContent(it, model) } }
}

@Composable
fun TariffScreen(model: WatchModel) = FeatureBody(model, "Tariff check") { o ->
    Muted(str(o, "state").replace('_', ' '))
    // Tiles appear in this fixed order. A key is skipped when its object is missing or has no
    // "label".
    for (k in listOf("amber", "sre", "flat")) {
        val row = obj(o, k)
        if (row != null && row.has("label")) TileTariff(k, row)
    }
    val best = str(o, "best")
    WatchCard {
        Text("Your usage, repriced", style = MaterialTheme.typography.titleMedium)
        Text("${best} would have been the cheapest.")
        Text(
            "Estimates from an approximate flat usage profile.",
            style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface
        )
    }
}

@Composable
private fun TileTariff(k: String, row: JSONObject) {
    WatchCard {
        Muted(k)
        Text(str(row, "label"), style = MaterialTheme.typography.titleMedium)
        Text(
            Fmt.money(obj(row, "year")?.let { dbl(it, "total") }) + " a year",
            style = MaterialTheme.typography.headlineMedium,
            color = MaterialTheme.colorScheme.onSurface
        )
    }
}

@Composable
fun InsightsScreen(model: WatchModel) = FeatureBody(model, "Energy insights") { o ->
    for (item in arr(o, "findings")?.let { objects(it) }.orEmpty()) WatchCard {
        Text(str(item, "headline"), style = MaterialTheme.typography.titleMedium)
        // The detail and recommendation lines are drawn only when their text is non-empty.
        if (str(item, "detail").isNotEmpty()) Text(
            str(item, "detail"), style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        if (str(item, "recommendation").isNotEmpty()) Text("Try: " + str(item, "recommendation"))
    }
}

/*
 * Renders a card for one appliance held as a JSON object, showing its label, a health phrase, any
 * alert, and its usual power and duration. Every button builds a "me-label" action holding the
 * appliance's pid, a kind and a name, and passes it to model.act. The callback then reloads My
 * Energy for the same range and date, so the card redraws from fresh data. The kind choices and
 * the name field are local UI state shown only while the card is expanded.
 */
// Draws one appliance's health, its kind choices and its name editor.
@Composable
private fun ApplianceCard(
    model: WatchModel,
    appliance: JSONObject,
    kinds: List<JSONObject>,
    range: String,
    date: String
) {
    // Keying on pid resets the open flag and the typed name when this card slot is reused for a
    // different appliance.
    var open by remember(str(appliance, "pid")) { mutableStateOf(false) }
    var name by remember(str(appliance, "pid")) { mutableStateOf("") }
    // An unknown or missing health code gives null, so no health line is drawn.
    val health = mapOf("ok" to "Running normally", "changed" to "Changed", "note" to "Worth a look", "learning" to "Still learning")[str(appliance, "health")]
    WatchCard {
        Text(str(appliance, "label"), style = MaterialTheme.typography.titleMedium)
        if (!health.isNullOrBlank()) Muted(health)
        if (str(appliance, "alert").isNotBlank()) Text(str(appliance, "alert"), color = warn)
        Muted("About ${Fmt.kw(dbl(appliance, "kw"))} for ${Fmt.hours(dbl(appliance, "h"))}.")
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // "Yes" confirms the guessed kind, so it appears only for an unconfirmed, concrete
            // guess; with kind "unsure" there is nothing to confirm.
            if (!bool(appliance, "said") && str(appliance, "kind").isNotBlank() && str(appliance, "kind") != "unsure") {
                TextButton(
                    onClick = {
                        model.act(JSONObject().put("action", "me-label").put("pid", str(appliance, "pid"))
                            .put("kind", str(appliance, "kind")).put("name", "")) {
                            model.loadMyEnergy(range, date)
                        }
                    }
                ) { Text("Yes") }
            }
            TextButton(onClick = { open = !open }) {
                // For example, said=false with kind "unsure" shows "Tell us", and said=true shows
                // "Edit" whatever the kind.
                Text(if (bool(appliance, "said")) "Edit" else if (str(appliance, "kind") == "unsure") "Tell us" else "Check")
            }
        }
        if (open) {
            for (kind in kinds) {
                TextButton(
                    onClick = {
                        model.act(JSONObject().put("action", "me-label").put("pid", str(appliance, "pid"))
                            .put("kind", str(kind, "kind")).put("name", "")) { model.loadMyEnergy(range, date) }
                    }
                ) { Text(str(kind, "label")) }
            }
            // Input is cut to its first 40 characters as it is typed.
            OutlinedTextField(name, { name = it.take(40) }, Modifier.fillMaxWidth(), label = { Text("Custom name") }, singleLine = true)
            // Blank input sends nothing, and a saved name goes out trimmed under kind "tag".
            TextButton(
                onClick = {
                    if (name.isNotBlank()) model.act(JSONObject().put("action", "me-label").put("pid", str(appliance, "pid")).put("kind", "tag").put("name", name.trim())) {
                        model.loadMyEnergy(range, date)
                    }
                }
            ) { Text("Save name") }
            // Sends kind "no" with an empty name to reject the guess.
            TextButton(onClick = { model.act(JSONObject().put("action", "me-label").put("pid", str(appliance, "pid")).put("kind", "no").put("name", "")) { model.loadMyEnergy(range, date) } }) { Text("Not really") }
        }
    }
}

/*
 * Compose screens and helpers for the watch app: a chip row for picking a period, a date shifter
 * for stepping through periods, and a reports screen that downloads a PDF for a chosen period. On
 * the reports screen, one remembered status string holds the download progress. Each download
 * resets it to "Opening…" and then replaces it with whatever the callback from model.downloadFile
 * passes back.
 */
private fun readApplianceOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setApplianceOpen(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readApplianceName(state: MutableState<String>): String {
    return state.value
}

@Composable
private fun RowOfRanges(range: String, onPick: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        for (id in listOf("day", "week", "month", "year")) {
            // Only the chip whose id equals range is shown as selected, and a click passes the
            // lowercase id, not the capitalised label.
            FilterChip(
                selected = range == id,
                onClick = { onPick(id) },
                label = { Text(id.replaceFirstChar { it.uppercase() }) }
            )
        }
    }
}

/**
 * Moves date by a fixed number of days times dir, so a month is always 30 days and a year 365, not
 * calendar steps. Only the first ten characters are parsed, so any time suffix is dropped from the
 * result. Input shorter than ten characters or that fails to parse comes back unchanged.
 */
private fun shiftDate(date: String, range: String, dir: Int): String {
    if (date.length < 10) return date
    // An unknown range steps by one day.
    val step = mapOf("day" to 1L, "week" to 7L, "month" to 30L, "year" to 365L)[range] ?: 1L
    return try { LocalDate.parse(date.take(10)).plusDays(step * dir).toString() } catch (e: Exception) { date }
}

@Composable
fun ReportsScreen(model: WatchModel) {
    val context = LocalContext.current
    // Null hides the message line.
    val status = remember { mutableStateOf<String?>(null) }
    val opts = listOf(
        "last-month" to "Last month", "this-month" to "This month so far",
        "last-quarter" to "Last quarter", "this-year" to "This year so far",
        "last-year" to "Last year", "fy" to "This financial year",
        "last-fy" to "Last financial year", "12-months" to "The last 12 months",
        "install" to "Since it was installed"
    )
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = { model.closeFeature() }) { Text("← Back") }
        SectionTitle("Reports")
        Muted("A PDF of what it made and saved, for any period.")
        // A leading "!" marks an error message.
        status.value?.let { m ->
            Text(m.removePrefix("!"), color = if (m.startsWith("!")) bad else MaterialTheme.colorScheme.onSurface)
        }
        opts.forEach { (key, label) ->
            GhostButton(label, onClick = {
                status.value = "Opening…"
                model.downloadFile(context, "/api/my-solar.php?system=${URLEncoder.encode(model.key, "UTF-8")}&report=1&period=$key&dl=1",
                    "$label.pdf") { status.value = it }
            })
        }
    }
}

/*
 * Renders a scrollable screen of paperwork buttons, maker cards and photos, all read from the
 * model's current page JSON; when page is null every section is skipped. Each document button goes
 * through openPaperDoc, which either opens the href as a link or asks the model to download it.
 * Photos load through Coil, using the HTTP client held by the app's api object.
 */
// Paperwork, maker details and photos built from the model's page data.

@Composable
fun PapersScreen(model: WatchModel) {
    val context = LocalContext.current
    val page = model.page
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        TextButton(onClick = model::closeFeature) { Text("← System") }

        SectionTitle("Paperwork")
        // The ?. chain yields null when page or the array is missing, so forEach simply draws
        // nothing.
        val docs = page?.arr("docs")?.objects()
        docs?.forEach { doc ->
            GhostButton(doc.str("label")) { openPaperDoc(doc, context, model) }
            if (doc.str("sub").isNotBlank()) Muted(doc.str("sub"))
        }
        val maker = page?.arr("maker")?.objects()
        maker?.forEach { m ->
            WatchCard {
                Text(m.str("model"), fontWeight = FontWeight.SemiBold)
                // "model" is excluded because it is already shown as the card's title.
                JsonBlock(m, setOf("model"))
            }
        }
        // The placeholder shows only when both arr calls return null, which includes a null page.
        if (page?.arr("docs") == null && page?.arr("maker") == null) Muted("Nothing has been shared for this system yet.")

        SectionTitle("Photos")
        val photos = page?.arr("photos")?.objects()
        photos?.forEach { p ->
            val url = WatchUrls.abs(p.str("url"))
            AsyncImage(
                model = ImageRequest.Builder(context).data(url).build(),
                contentDescription = p.str("note").ifBlank { "System photo" },
                imageLoader = ImageLoader.Builder(context).okHttpClient((context.applicationContext as WatchApp).api.http).build(),
                modifier = Modifier.fillMaxWidth(),
            )
            if (p.str("note").isNotBlank()) Muted(p.str("note"))
        }
    }
}

// External or non-API links open in the browser; other documents are downloaded as PDF.
private fun openPaperDoc(doc: JSONObject, context: android.content.Context, model: WatchModel) {
    val href = doc.str("href")
    // An ext flag always wins; otherwise only absolute http(s) hrefs without "/api/" go to the
    // browser, so relative hrefs and API URLs are downloaded.
    if (doc.bool("ext") || (href.startsWith("http") && !href.contains("/api/"))) {
        openLink(context, href)
    } else {
        // The saved name is the label plus ".pdf", and the empty callback ignores the result.
        model.downloadFile(context, href, doc.str("label") + ".pdf") { }
    }
}

/*
 * Draws the account page from the JSON in model.page and the signed-in profile in model.me. Every
 * button sends a JSONObject with an "action" key through model.act, and the reply text lands in
 * one shared msg line near the top. Email settings are drafts seeded from the server that reset
 * when the server values change. Mobile and password drafts are purely local.
 */
// Account screen: contact details, text alerts, plan and invoices, password change and sign-out actions.
@Composable
fun AccountScreen(model: WatchModel) {
    val m = model.page
    val context = LocalContext.current

    val e = m?.let { obj(it, "emails") }
    // Keying remember on the server value keeps user edits while the page stays the same. A reload
    // that brings a different "to" replaces the draft with the server value.
    var email by remember(e?.let { str(it, "to") }) { mutableStateOf(e?.let { str(it, "to") } ?: "") }
    var faults by remember(e?.let { bool(it, "faults") }) { mutableStateOf(e?.let { bool(it, "faults") } ?: true) }
    var every by remember(e?.let { str(it, "every") }) { mutableStateOf(e?.let { str(it, "every") } ?: "") }
    // These drafts have no key, so they survive page reloads. They clear only when the screen
    // leaves composition, or through the password reply.
    var current by remember { mutableStateOf("") }
    var next by remember { mutableStateOf("") }
    var mobile by remember { mutableStateOf("") }
    // One message slot for every action, so whichever reply arrives last is the one shown.
    var msg by remember { mutableStateOf<String?>(null) }

    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        TextButton(onClick = { model.closeFeature() }) { Text("Back") }
        SectionTitle("Account")
        Text(model.me?.let { str(it, "name") } ?: "", style = MaterialTheme.typography.titleMedium)
        Muted(model.me?.let { str(it, "email") } ?: "")
        ReleaseNotes()
        msg?.let { Text(it, color = MaterialTheme.colorScheme.onSurface) }
        // The card appears only when an "emails" object exists and its "staffOff" flag is not set.
        if (e != null && !bool(e, "staffOff")) {
            WatchCard {
                EmailField("Send quotes, receipts and logbook emails to", email, { email = it })
                PillToggle("Alert me about alarms", faults, { faults = it }, "On", "Off")
                // The choices come from the server's "everyOptions" array. If that key is missing
                // the list is empty.
                Dropdown("If alarms persist, repeat every", every, e.arrStrings("everyOptions")){ every = it }
                // Sends the current drafts, not the server values, so unsaved edits are what gets
                // stored.
                GoldButton("Save details", onClick = {
                    model.act(JSONObject().put("action", "emails").put("to", email).put("faults", faults).put("every", every)) { msg = it }
                })
            }
        }
        WatchCard {
            SectionTitle("Text alerts")
            Muted("Texts are extra, added to your Brightpanel Monitor invoice. We\u2019ll confirm before they start.")
            OutlinedTextField(
                mobile,
                { mobile = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Mobile number") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true
            )
            GhostButton("Ask about text alerts", onClick = {
                model.act(JSONObject().put("action", "sms-ask").put("mobile", mobile)) { msg = it }
            })
        }
        val plan = m?.let { obj(it, "plan") }
        // With no "plan" object the whole card is skipped. A blank planName falls back to a
        // generic title.
        if (plan != null) WatchCard {
            SectionTitle(str(plan, "planName").ifBlank { "Your plan" })
            dbl(plan, "price")?.let { RowLine("Price", Fmt.money(it, true)) }
            RowLine("Status", str(plan, "status"))
            val nxt = str(plan, "next")
            if (nxt.isNotBlank()) RowLine("Next invoice", Fmt.date(nxt))
            // Each invoice gets a summary row and its own Resend button, which sends that
            // invoice's "key". A missing "invoices" array draws no rows.
            arr(plan, "invoices")?.let { objects(it) }?.forEach { inv ->
                RowLine(str(inv, "number"), Fmt.money(dbl(inv, "total"), true) + " · " + if (bool(inv, "paid")) "Paid" else "Due")
                TextButton(onClick = {
                    model.act(JSONObject().put("action", "inv-resend").put("inv", str(inv, "key"))) { msg = it }
                }) { Text("Resend") }
            }
        }
        WatchCard {
            SectionTitle("Password")
            PasswordField(current, { current = it }, "Current password")
            PasswordField(next, { next = it }, "New password")
            // Both password fields are cleared only inside the reply callback. If no reply comes
            // back, the typed values stay.
            GoldButton("Change password", onClick = {
                model.act(JSONObject().put("action", "password").put("current", current).put("password", next)) { msg = it; current = ""; next = "" }
            })
        }
        // Two requests run in order: "sessions" first, then "sessions-out" once the first has
        // replied. The message shown is the first call's reply, not the second's.
        GhostButton("Sign out other phones and browsers", onClick = {
            model.act(JSONObject().put("action", "sessions")) { parsed ->
                model.act(JSONObject().put("action", "sessions-out")) { msg = parsed }
            }
        })
        GhostButton("Privacy", onClick = { openLink(context, WatchUrls.PRIVACY) })
        GhostButton("Terms", onClick = { openLink(context, WatchUrls.TERMS) })
        GoldButton("Sign out", onClick = { model.signOut() })
    }
}

// Reads a JSON array of strings, empty when the key is missing.
private fun JSONObject.arrStrings(key: String): List<String> {
    // A missing key returns an empty list. If the array is present, each index is read with
    // optString, so ["1h","6h"] becomes a two-item list in the same order.
    val a = arr(this, key) ?: return emptyList()
    return (0 until a.length()).map { a.optString(it) }
}

/*
 * Provides thin read/write helpers over Compose MutableState for account and service fields, plus
 * the service booking screen. ServiceScreen keeps its note, installer fields and reply in
 * remembered state and checks the model's current page for an out-of-area flag. On Send it builds
 * a JSON request whose action and fields depend on that flag, passes it to WatchModel.act, and
 * stores the returned string as the visible reply.
 */
// Account state helpers and the service booking screen with its request handling.
internal fun readAccountText(state: MutableState<String>): String = state.value

internal fun setAccountStatus(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Reads and writes go straight through the state's value, so any composable reading the same state
 * recomposes after a write.
 */
internal fun readAccountFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun setAccountFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

internal fun readAccountCode(state: MutableState<String>): String = state.value
private fun readAccountName(state: MutableState<String>): String = state.value
private fun readAccountPhone(state: MutableState<String>): String = state.value
private fun readAccountAddress(state: MutableState<String>): String = state.value
private fun readAccountEmail(state: MutableState<String>): String = state.value
/**
 * Sends a bare "signout-others" action with no other fields, and the string the model passes back
 * becomes the account status text.
 */
private fun signOutOthers(model: WatchModel, state: MutableState<String>) {
    val request = JSONObject().put("action", "signout-others")
    model.act(request) { setAccountStatus(state, it.orEmpty()) }
}

@Composable
fun ServiceScreen(model: WatchModel) {
    // Captured during composition because the dial click lambda runs outside composition and
    // cannot read LocalContext itself.
    val context = LocalContext.current
    val note = remember { mutableStateOf("") }
    val response = remember { mutableStateOf<String?>(null) }
    val system = model.page?.obj("system")
    // A missing page, a missing "system" object or a null flag all give false, which selects the
    // in-area wording and the plain "service" request.
    val outside = system?.bool("outOfArea") == true
    // Business and email are remembered even while hidden, so typed values survive if the flag
    // changes between recompositions.
    val business = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }

    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        TextButton(onClick = { model.closeFeature() }) { Text("‹ Back") }
        SectionTitle("Book a service")
        Muted(if (outside) "Tell us what’s happening and who you’d like us to send your system details to."
              else "Tell us what’s happening in a line. We already know your system.")
        OutlinedTextField(value = readServiceNote(note), onValueChange = { setServiceNote(note, it) }, label = { Text("What do you need?") }, modifier = Modifier.fillMaxWidth(), minLines = 3)
        if (outside) {
            OutlinedTextField(value = readServiceBusiness(business), onValueChange = { setServiceBusiness(business, it) }, label = { Text("Installer / business") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            OutlinedTextField(value = readServiceEmail(email), onValueChange = { setServiceEmail(email, it) }, label = { Text("Installer's email") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        }

        // Starts null, so nothing shows until the act callback stores a reply, and each later
        // reply replaces the previous one.
        readServiceResponse(response)?.let { Text(it) }

        // For example, a note of "  " is blank and keeps Send disabled, while "panel fault"
        // enables it once model.busy is false. Business and email are never checked, so an
        // out-of-area request can carry empty strings for them.
        GoldButton("Send", enabled = readServiceNote(note).isNotBlank() && !model.busy, onClick = {
            val request = if (outside) JSONObject().put("action", "service-other")
                .put("note", readServiceNote(note))
                .put("business", readServiceBusiness(business))
                .put("email", readServiceEmail(email))
            else JSONObject().put("action", "service")
                .put("note", readServiceNote(note))
            model.act(request) { setServiceResponse(response, it) }
        })
        GhostButton("Call (07) 5550 0123", onClick = { dial(context, "tel:0755500123") })
    }
}

/**
 * These readers run inside the click lambda as well as during composition, so the request always
 * uses the text present at the moment Send is pressed.
 */
private fun readServiceNote(note: MutableState<String>): String = note.value

private fun readServiceResponse(response: MutableState<String?>): String? = response.value

private fun readServiceBusiness(business: MutableState<String>): String = business.value

private fun readServiceEmail(email: MutableState<String>): String = email.value

// The writers are the readers' twins: each sets the state's value, so the field recomposes.
private fun setServiceNote(note: MutableState<String>, s: String) {
    note.value = s
}

private fun setServiceResponse(response: MutableState<String?>, s: String?) {
    response.value = s
}

private fun setServiceBusiness(business: MutableState<String>, s: String) {
    business.value = s
}

private fun setServiceEmail(email: MutableState<String>, s: String) {
    email.value = s
}

/*
 * Defines three read-only watch screens that draw fetched JSON. The performance and commercial
 * screens go through FeatureBody above, which shows the sheet the model opened (its loading,
 * locked and error states) and hands the decoded object to a content lambda. HistoryScreen fetches
 * through WatchModel.load itself because it reloads whenever the user changes the month or year.
 * The commercial screen also starts a PDF download through model.downloadFile and shows its
 * progress text.
 */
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
            listOf(str(o, "kind"), str(o, "model")).filter { it.isNotBlank() }.joinToString(" ").ifBlank { "Inverter" }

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
                    style = MaterialTheme.typography.bodySmall,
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
                        str(data!!, "source").takeIf { it == "lifemonitor" }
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
            Text("${Fmt.month(month)} $year", color = WatchText, style = MaterialTheme.typography.labelMedium,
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
        // A leading "!" marks an error; the mark itself isn't shown.
        status?.let { Muted(it.removePrefix("!")) }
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

/*
 * Builds the scrollable watch menu as a column of ghost buttons, each telling the model to open
 * one feature by its id. Eight optional entries depend on boolean flags read from the model's
 * page, performance and history need only the page, and all ten are hidden when the page is null;
 * paperwork, service and account always appear.
 */
@Composable
fun MoreScreen(model: WatchModel) {
    val p = model.page
    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start,
    ) {
        SectionTitle("Everything")
        // The id goes to openFeature and need not match the flag key: "insights" is gated by
        // "loads" and "commercial" by "comm".
        data class Item(val id: String, val label: String, val show: Boolean)
        // Optional features appear only when the page flags enable them
        val items = listOf(
            Item("myenergy", "My energy", p != null && p.bool("myenergy")),
            Item("insights", "When to run things", p != null && p.bool("loads")),
            Item("night", "Battery tonight", p != null && p.bool("night")),
            Item("offgrid", "Off the grid", p != null && p.bool("offgrid")),
            Item("trends", "How your panels are doing", p != null && p.bool("trends")),
            Item("tariff", "Tariff check", p != null && p.bool("tariff")),
            Item("commercial", "Site performance", p != null && p.bool("comm")),
            Item("reports", "Reports", p != null && p.bool("reports")),
            Item("performance", "Performance monitoring", p != null),
            Item("history", "Historical data", p != null),
            Item("papers", "Paperwork and photos", true),
            Item("service", "Book a service", true),
            Item("account", "Account", true),
        )
        // Filtering keeps declaration order, so the buttons appear in list order.
        items.filter { it.show }.forEach { item ->
            GhostButton(item.label) { model.openFeature(item.id) }
        }
    }
}
