/*
 * Renders five feature screens (tonight's battery, off-grid hold, panel trends, tariff comparison
 * and energy insights). Each passes the model, a title and a content lambda to FeatureBody, and
 * the lambda receives a JSONObject `o`. The lambda reads fields through the str, dbl, obj and arr
 * helpers, formats values with Fmt, and lays them out as Text, Muted, WatchRow and WatchCard
 * elements. Absent arrays become empty lists, so a payload without them simply shows no rows or
 * cards.
 */
package au.com.dalvevel.watch.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import au.com.dalvevel.watch.WatchModel
import au.com.dalvevel.watch.data.Fmt
import au.com.dalvevel.watch.data.arr
import au.com.dalvevel.watch.data.dbl
import au.com.dalvevel.watch.data.obj
import au.com.dalvevel.watch.data.objects
import au.com.dalvevel.watch.data.str
import org.json.JSONObject

@Composable
fun NightScreen(model: WatchModel) = FeatureBody(model, "Battery tonight") { o ->
    Muted(str(o, "state").replace('_', ' '))
    Text(
        Fmt.percent(dbl(o, "soc_now")) + " now",
        style = MaterialTheme.typography.headlineMedium
    )
    Text(
        "will have " + Fmt.percent(dbl(o, "soc_end_est")) + " by morning",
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
        "usable ${Fmt.number(dbl(row, "usable_kwh"), 1)} of ${Fmt.number(total, 1)} kWh",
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
    items.forEach { WatchCard { TrendsCard(it, model) } }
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
