/*
 * Draws the energy-usage screen from the model's feature JSON. The chosen range and date are local
 * state, and the model reloads the data whenever the key, range or date changes. Arrow taps and
 * range picks only change that state, and the effect then reloads. Open alerts can be dismissed
 * through an action that reloads the same view. Appliances are ordered by days times kW, with a
 * missing value counted as zero, so 3 days at 2 kW comes before 5 days at 1 kW.
 */
package au.com.dalvevel.watch.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import org.json.JSONObject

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
