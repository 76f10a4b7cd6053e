/*
 * Renders the Home dashboard for one watched system from JSON held on WatchModel: its page, me and
 * energy objects. HomeScreen chooses one of three views. A staff user with no page yet sees the
 * fleet list. A missing page or system object shows a loading or error panel. Otherwise it builds
 * a scrolling column of cards, each shown only when its JSON section exists. Part edits live in
 * local Compose state inside AssetsEditor, are turned into a request body by assetsBody and are
 * sent through model.act, while both the fleet list and the header menu switch systems through
 * model.selectSystem.
 */
package au.com.dalvevel.watch.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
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

import org.json.JSONArray
import org.json.JSONObject

// Statuses that need a look.
private val needsLook = setOf("fault", "offline", "unlisted", "zero", "under", "wxunder", "battery", "alarm")

// The Home dashboard, composed section by section from the page JSON.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HomeScreen(model: WatchModel) {
  // Captured here because the link and dial helpers called from button handlers below need a
  // Context outside composition.
  val context = LocalContext.current
  // Keyed on model.key, so energy is loaded again each time a different system is selected; a
  // blank key skips the load.
  LaunchedEffect(model.key) { if (model.key.isNotBlank()) model.loadEnergy() }
  val me = model.me

  // The fleet replaces the whole screen only while there is neither a page nor an error. Once
  // either arrives, staff get the normal views with a "← Fleet" button that calls showFleet.
  if (me?.optBoolean("staff") == true && model.page == null && model.pageError == null) {
    StaffFleet(model)
    return
  }

  val page = model.page
  val sys = page?.obj("system")
  // A page with no "system" object is treated the same as a page still loading; the text switches
  // to pageError whenever that is set.
  if (page == null || sys == null) {
    Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
      // Staff reach the fleet overview from here too, not only once a system is open.
      if (me?.optBoolean("staff") == true)
        TextButton(onClick = { model.showFleet() }) { Text("← Fleet") }
      Text(model.pageError ?: "Loading your system…",
          color = MaterialTheme.colorScheme.onSurface)
      // Retry is offered only on error and goes through model.refresh.
      if (model.pageError != null) GoldButton("Try again") { model.refresh() }
    }
    return
  }

  // Both status and now may be null; every use below supplies its own fallback text.
  val status = sys.obj("status")
  val now = model.energy?.obj("now")

  Column(
      Modifier
          .verticalScroll(rememberScrollState())
          .padding(16.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp)
  ) {
    if (me?.optBoolean("staff") == true)
      TextButton(onClick = { model.showFleet() }) { Text("← Fleet") }

    // Changing system belongs to the header.
    SystemMenu(model)

    // The hero: whose system this is, where it stands, and when it last reported.
    Column(
        Modifier
            .fillMaxWidth()
            .background(
                Brush.linearGradient(listOf(Color(0xFF1C2226), Color(0xFF39444A))),
                RoundedCornerShape(24.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
      Text(sys.str("name"), color = Color.White,
          style = MaterialTheme.typography.headlineMedium)
      // ifBlank turns a blank address or brand into null and listOfNotNull drops it, as it drops a
      // missing kwp. With only address and kwp present the line reads "address · N kW".
      val facts = listOfNotNull(
          sys.str("address").ifBlank { null },
          sys.str("brand").ifBlank { null },
          sys.dbl("kwp")?.let { "${Fmt.num(it, 1)} kW" }
      )
      if (facts.isNotEmpty())
        Text(facts.joinToString(" · "), color = Color(0xFFC9D1D5))
      // With no status object the chip falls back to kind "watch" and the default watched text.
      StatusChip(
          status?.str("kind") ?: "watch",
          status?.str("text") ?: "Watched by Brightvale"
      )
      Text(status?.str("sub") ?: "", color = Color(0xFFC9D1D5),
          style = MaterialTheme.typography.bodyMedium)
      // A blank result from Fmt.whenText is taken to mean no reading has arrived yet.
      val at = Fmt.whenText(sys.str("at"))
      Text(if (at.isBlank()) "Waiting for a reading" else "Updated $at",
          color = Color(0xFF93A0A6), style = MaterialTheme.typography.bodySmall)
    }

    // The live power flow.
    if (now != null)
      WatchCard { SectionTitle("Where the power is going")
          Muted("Tap solar, home, the battery or the grid.")
          LiveFlow(now)
      }

    // At a glance: a wrapping row of compact tiles, two to a row.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        maxItemsInEachRow = 2,
    ) {
      // A missing soc shows "—"; the hint comes from batteryHint even when soc is absent.
      Metric("Battery", now?.dbl("soc")?.let { Fmt.pct(it) } ?: "—", batteryHint(now))
      Metric("System", sys.dbl("kwp")?.let { "${Fmt.num(it, 1)} kW" } ?: "—", sys.str("brand"))
    }

    // What alerts have meant.
    val told = sys.arr("told")?.objects().orEmpty()
    // A missing "told" array becomes an empty list, which hides the card.
    if (told.isNotEmpty())
      WatchCard { SectionTitle("What we’ve been in touch about")
          told.forEach { a ->
            Text(a.str("title"), color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold)
            a.obj("explain")?.let { e ->
              Muted(e.str("meaning").ifBlank { e.str("text") })
              e.arr("codes")?.objects()?.forEach { c ->
                val name = c.str("meaning").ifBlank { c.str("name") }
                Muted("Code ${c.str("code")}: $name")
              }
            }
          }
      }

    // Storm watch, when the page carries it.
    page.obj("storm")?.let { s ->
      WatchCard { SectionTitle("Storm watch"); JsonBlock(s) }
    }

    // Inverters that dropped off the Wi-Fi: the guide to getting back online.
    page.obj("wifi")?.let { w ->
      WatchCard {
        SectionTitle("Get it back online")
        Muted("${w.str("brand")} usually drops off when the Wi-Fi does.")
        // The app line appears only when an app name is given.
        if (w.str("app").isNotBlank())
          Muted("Open the ${w.str("app")} app and reconnect the inverter.")
        // The dongle line needs both a dongle object and a non-blank name.
        w.obj("dongle")?.str("name")?.takeIf { it.isNotBlank() }?.let {
          Muted("Dongle: $it")
        }
        GhostButton("Wi-Fi guide") {
          // A blank guide field falls back to the fixed guide address.
          openLink(context, w.str("guide").ifBlank { "https://brightvale.example/inverter-wifi-guide" })
        }
      }
    }

    // The parts under the warranty: their dates, price and system, editable. Owns its card, one
    // per system, so another system's parts never show.
    if (page.has("assets") && !page.isNull("assets"))
      key(sys.str("key")) { AssetsEditor(page.arr("assetSystems")?.objects().orEmpty(), model) }

    // Savings: what it has done, and how close it is to paying for itself.
    val fig = page.obj("figures")
    val month = fig?.obj("month")
    val year = fig?.obj("year")
    val total = fig?.obj("toDate")
    // The savings card appears when any one of the three periods is present.
    if (month != null || year != null || total != null)
      WatchCard { SectionTitle("Paying for itself")
          // The saved text is null when saved is missing and filterNotNull drops it, leaving only
          // the energy figure.
          month?.let { RowLine(it.str("label").ifBlank { "This month" },
              listOf(Fmt.kwh(it.dbl("kwh")), it.dbl("saved")?.let { s -> "${Fmt.money(s)} saved" })
                  .filterNotNull().joinToString(" · ")) }
          year?.let { RowLine(it.str("label").ifBlank { "This year" },
              listOf(Fmt.kwh(it.dbl("kwh")), it.dbl("saved")?.let { s -> "${Fmt.money(s)} saved" })
                  .filterNotNull().joinToString(" · ")) }
          total?.let {
            RowLine("Saved so far", Fmt.money(it.dbl("saved")))
            it.dbl("cost")?.let { c -> RowLine("System price", Fmt.money(c)) }
            // toInt truncates rather than rounds: 42.9 shows as "42%".
            it.dbl("pct")?.let { p -> RowLine("Paid back", "${p.toInt()}%") }
            if (it.str("breakEven").isNotBlank())
              // "-01" is appended before Fmt.date, so a year-month value is read as the first day
              // of that month.
              RowLine("On track to pay for itself", Fmt.date(it.str("breakEven") + "-01"))
          }
          fig?.obj("co2")?.let { c ->
            RowLine("Carbon saved this year", "${Fmt.num(c.dbl("year"), 2)} t")
          }
      }

    // Battery health.
    page.obj("battHealth")?.let { b ->
      WatchCard { SectionTitle("Battery health")
          // Health is truncated the same way as the paid-back percentage.
          b.dbl("soh")?.let { RowLine("Health", "${it.toInt()}%") }
          b.dbl("capNow")?.let { RowLine("Holds about", Fmt.kwh(it)) }
          b.dbl("cycles")?.let { RowLine("Cycles", Fmt.num(it, 0)) }
          // fade is multiplied by 100 before Fmt.pct, so it is held as a fraction: 0.08 is passed
          // on as 8.
          b.dbl("fade")?.let { RowLine("Compared with when we started", Fmt.pct(it * 100)) }
      }
    }

    // The equipment card, a quiet reference to what is installed.
    EquipmentCard(sys)

    // Warranties.
    page.obj("warranty")?.let { w ->
      WatchCard { SectionTitle("Warranties")
          if (w.str("install").isNotBlank())
            RowLine("Installed", Fmt.date(w.str("install")))
          if (w.str("workmanshipEnd").isNotBlank())
            RowLine("Our workmanship until", Fmt.date(w.str("workmanshipEnd")))
          w.arr("devices")?.objects()?.forEach { dv ->
            val until = Fmt.date(dv.str("end")).ifBlank {
              dv.dbl("years")?.let { y -> "${y.toInt()} years" } ?: ""
            }
            RowLine(dv.str("label"), until)
          }
      }
    }

    // The timeline: what has happened on this system.
    val hist = page.arr("history")?.objects().orEmpty()
    if (hist.isNotEmpty())
      WatchCard { SectionTitle("The last year")
          // Only the first eight history entries are shown, in the order the page sends them.
          hist.take(8).forEach { h ->
            Text(h.str("title"), color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold)
            val from = Fmt.whenText(h.str("from"))
            // Open entries say "Still open" instead of a cleared time, and blank parts are
            // filtered out before joining.
            val to = if (h.bool("open")) "Still open" else "Cleared ${Fmt.whenText(h.str("to"))}"
            Muted(listOf(from, to).filter { it.isNotBlank() }.joinToString(" · "))
          }
      }

    // Call us, or book a service.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top) {
      // Both buttons take weight 1f, so they split the row equally.
      GoldButton("Call us", Modifier.weight(1f)) { dial(context) }
      GhostButton("Book a service", Modifier.weight(1f)) {
        model.openFeature("service")
      }
    }

    // Systems without reports or My Energy see the upgrade offer.
    if (!page.bool("reports") && !page.bool("myenergy")) {
      WatchCard { SectionTitle("The Brightvale Monitor upgrade")
          Muted("Your power bill, appliance alerts, storm watch and reports are part of the upgrade.")
          // Disabled while model.busy, so a second request cannot start while one is in flight.
          GoldButton("Ask us to add it", enabled = !model.busy) {
            // The callback is empty: nothing local changes once the request completes.
            model.act(JSONObject().put("action", "upgrade-request")) { }
          }
      }
    }

    Text("Brightvale Monitor, a service of Brightvale Power Co · (07) 5550 0100",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall)
  }
}

// read a part set off the page's assets array: a fresh blank first tile when there is
// nothing, so an empty system still has somewhere to start

private fun readParts(page: JSONObject): List<Part> {
  // Each asset becomes a Part. kind defaults to "solar" and installed is cut to its first ten
  // characters, the YYYY-MM-DD part.
  val items = page.arr("assets")?.objects().orEmpty()
  val ps = items.map { i ->
    val cost = i.dbl("cost")
    // Whole costs lose their fraction for editing: 8500.0 becomes "8500", 8500.5 stays "8500.5",
    // and a missing cost becomes "".
    Part(
        id = i.str("id"), kind = i.str("kind").ifBlank { "solar" },
        label = i.str("label"), installed = i.str("installed").take(10),
        cost = if (cost == null) "" else if (cost % 1.0 == 0.0) cost.toInt().toString() else "$cost",
        system = i.str("system"),
    )
  }
  // An empty asset list yields one blank Part, so there is always a tile to type into.
  return ps.ifEmpty { listOf(Part()) }
}

// The installation parts: editable entries over the whole list. Saving sends the entire
// list, and a refresh of the page does not overwrite entries while they are being edited.
@Composable
private fun AssetsEditor(model: WatchModel, page: JSONObject) {
  // The serialized array serves as the effect key below and changes whenever the server's list
  // changes.
  val assetsJson = page.arr("assets")?.toString() ?: ""
  val systems = page.arr("assetSystems")?.objects().orEmpty()

  val key = model.key
  // All three states are keyed on model.key, so switching systems discards edits, the dirty flag
  // and any error.
  var dirty by remember(key) { mutableStateOf(false) }
  var parts by remember(key) { mutableStateOf(readParts(page)) }
  var err by remember(key) { mutableStateOf<String?>(null) }
  // A changed server list replaces the tiles only when nothing is being edited, so a refresh does
  // not overwrite typing.
  LaunchedEffect(assetsJson) { if (!dirty) parts = readParts(page) }

  WatchCard {
    SectionTitle("Your parts")
    parts.forEachIndexed { i, p ->
      Text(partLabel(p, i), color = MaterialTheme.colorScheme.onSurface,
          fontWeight = FontWeight.SemiBold)
      // Every edit swaps in a copy of the Part at index i through replace and marks the list
      // dirty.
      OutlinedTextField(p.label, { v -> parts = parts.replace(i, p.copy(label = v)); dirty = true },
          label = { Text("Name") }, singleLine = true)
      OutlinedTextField(p.installed, { v -> parts = parts.replace(i, p.copy(installed = v)); dirty = true },
          label = { Text("Installed (YYYY-MM-DD)") }, singleLine = true)
      OutlinedTextField(p.cost, { v -> parts = parts.replace(i, p.copy(cost = v)); dirty = true },
          label = { Text("Price") }, singleLine = true)
      // One button per system acts as a picker, and the currently chosen system gets a check mark.
      systems.forEach { s ->
        TextButton(onClick = { parts = parts.replace(i, p.copy(system = s.str("key"))); dirty = true }) {
          Text(if (p.system == s.str("key")) "✓ ${s.str("name")}" else s.str("name"))
        }
      }
    }
    err?.let { Muted(it) }
    // Appends a blank Part; assetsBody leaves it out unless something is typed into it.
    GhostButton("Add a part") { parts = parts + Part(); dirty = true }
    GoldButton("Save", enabled = !model.busy) {
      val body = assetsBody(parts)
      // An invalid field sends nothing and shows the message instead.
      if (body == null) {
        err = "Dates are YYYY-MM-DD and prices are numbers."
      } else {
        err = null
        // dirty is cleared only in act's callback, after which the next change to the server list
        // reloads the tiles.
        model.act(body) { dirty = false }
      }
    }
  }
}

internal fun partLabel(p: Part, i: Int): String {
  // Any kind other than battery or other is headed "Solar".
  val head = when (p.kind) { "battery" -> "Battery"; "other" -> "Other"; else -> "Solar" }
  // A blank label falls back to the heading and a one-based index: a blank battery at index 1
  // reads "Battery 2".
  return p.label.ifBlank { "$head ${i + 1}" }
}

/**
 * Returns a new list rather than mutating, so assigning it to Compose state triggers
 * recomposition. An index out of range throws.
 */
internal fun <T> List<T>.replace(i: Int, v: T) = toMutableList().also { it[i] = v }

// The assets-set body, or null when any part's fields are not entry-ready (a cost that is
// not a number, an installed date that is not YYYY-MM-DD). Fully blank entries are left out.
internal fun assetsBody(parts: List<Part>): JSONObject? {
  // Only label, installed and cost count as content, so a part with nothing but a chosen system is
  // dropped.
  val kept = parts.filter { it.installed.isNotBlank() || it.cost.isNotBlank() || it.label.isNotBlank() }
  val arr = JSONArray()
  for (p in kept) {
    // Only the digit shape is checked, not whether the date exists on a calendar. A blank date is
    // allowed.
    if (p.installed.isNotBlank() && !Regex("""\d{4}-\d{2}-\d{2}""").matches(p.installed))
      return null
    // A blank cost is sent as JSON null, while any unparsable cost such as "1,200" fails the whole
    // body.
    val cost = if (p.cost.isBlank()) null else p.cost.toDoubleOrNull() ?: return null
    arr.put(JSONObject()
        .put("kind", p.kind.ifBlank { "other" })
        .put("label", p.label.trim())
        .put("installed", p.installed)
        .put("system", p.system)
        .also { if (p.id.isNotBlank()) it.put("id", p.id) }
        .put("cost", cost ?: JSONObject.NULL))
  }
  // The whole kept list is sent, so it is an empty array when every part is blank.
  return JSONObject().put("action", "assets-set").put("assets", arr)
}

// Every system in staff's scope, in two groups: those that need a look, then the rest.
// Tapping one opens that system's own page.
@Composable
private fun StaffFleet(model: WatchModel) {
  val all = model.me?.arr("systems")?.objects().orEmpty()
  // A system needs a look when its status is one of the needsLook kinds.
  val needing = all.filter { it.str("status") in needsLook }
  val rest = all.filter { it.str("status") !in needsLook }
  LazyColumn(
      contentPadding = PaddingValues(16.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    item {
      Text("The fleet", color = MaterialTheme.colorScheme.onSurface,
          style = MaterialTheme.typography.headlineMedium)
      // With 20 systems, 3 of them flagged, the line reads "3 of 20 need a look."
      val subline = when {
        all.isEmpty() -> "Every system you're watching, in one list."
        needing.isEmpty() -> "${all.size} systems running."
        else -> "${needing.size} of ${all.size} need a look."
      }
      Muted(subline)
    }
    // Items are keyed by the system key, which LazyColumn requires to be unique within the list.
    val byKey: (Any?) -> Any = { (it as JSONObject).str("key") }
    item { AttentionHeader(needing)(this) }
    items(needing.size, key = AttentionItemKey(byKey, needing),
        contentType = AttentionItemContentType(AttentionItemsDefaultKey, needing)) { AttentionItemContent(needing, model)(this, it) }
    item { RestHeader(needing, rest)(this) }
    items(rest.size, key = RestItemKey(byKey, rest),
        contentType = RestItemContentType(RestItemsDefaultKey, rest)) { RestItemContent(rest, model)(this, it) }
  }
}

/**
 * Unknown kinds are shown as they stand, and a blank kind shows as "Watched".
 */
internal fun fleetStatus(kind: String): String = when (kind) {
  "offline" -> "Not reporting"
  "fault" -> "Inverter fault"
  "zero" -> "No production"
  "alarm" -> "Inverter warning"
  "battery" -> "Battery not cycling"
  "under" -> "Underperforming"
  "wxunder" -> "Low for the sunshine"
  "unlisted" -> "No longer shared with us"
  "ok" -> "Running"
  "muted" -> "Muted"
  "ignored" -> "Not watched"
  else -> kind.ifBlank { "Watched" }
}

internal fun fleetColor(kind: String): Color = when (kind) {
  "offline", "fault", "zero" -> bad
  "alarm", "battery", "under", "wxunder", "unlisted" -> warn
  "ok" -> ok
  else -> Color.Unspecified
}

// A short word for what the battery is doing right now.
private fun batteryHint(now: JSONObject?): String {
  if (now != null) {
    val b = now.dbl("battery")
    // Positive battery power means discharging into the home and negative means charging. Within
    // ±0.05 it counts as holding, and gridOff overrides all three. So 1.2 gives "running the home"
    // and -0.03 gives "holding".
    if (b != null) {
      return when {
        now.bool("gridOff") -> "grid is off"
        b > 0.05 -> "running the home"
        b < -0.05 -> "charging"
        else -> "holding"
      }
    }
  }
  // No now object or no battery value gives the plain hint "charge".
  return "charge"
}

// System selection in the Home header, once there are two or more systems.
@Composable private fun SystemMenu(model: WatchModel) {
  val systems = model.me?.arr("systems")?.objects().orEmpty()
  // With fewer than two systems there is nothing to switch between, so no menu is drawn.
  if (systems.size < 2) return
  val open = remember { mutableStateOf(false) }
  // The button shows the name of the system whose key matches model.key, or a generic label when
  // none matches.
  val current = systems.firstOrNull { it.str("key") == model.key }?.str("name") ?: "Your systems"
  GhostButton(current) { open.value = true }
  DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
    systems.forEach { s ->
      DropdownMenuItem(onClick = { open.value = false; model.selectSystem(s.str("key")) },
          text = { Text(s.str("name")) })
    }
  }
}

@Composable private fun EquipmentCard(system: JSONObject) {
  val inv = system.arr("inverters")?.objects().orEmpty()
  val bat = system.arr("batteries")?.objects().orEmpty()
  val pv = system.arr("panels")?.objects().orEmpty()
  // The card is hidden when no equipment of any kind is listed.
  if (inv.isEmpty() && bat.isEmpty() && pv.isEmpty()) return
  WatchCard {
    SectionTitle("Your equipment")
    // Panels read e.g. "20 × maker model 400 W", and any missing qty or watts is left out.
    pv.forEach { Muted(listOfNotNull(it.dbl("qty")?.let{"${it.toInt()} ×"}, it.str("maker"), it.str("model"),
        it.dbl("watts")?.let{"${it.toInt()} W"}).joinToString(" ")) }
    inv.forEach { Muted(listOf(it.str("maker"), it.str("model"),
        it.str("serial").let{ s -> if (s.isBlank()) "" else "· $s" }).filter{it.isNotBlank()}.joinToString(" ")) }
    // The battery count is shown only above one, so a single battery reads "Battery maker model N
    // kWh".
    bat.forEach { Muted(listOfNotNull(it.dbl("qty")?.toInt()?.takeIf { q -> q>1 }?.let{"$it ×"}, "Battery",
        it.str("maker"), it.str("model"), it.dbl("kwh")?.let{"${Fmt.num(it,1)} kWh"}).joinToString(" ")) }
  }
}
