/*
 * Builds the scrollable watch menu as a column of ghost buttons, each telling the model to open
 * one feature by its id. Eight optional entries depend on boolean flags read from the model's
 * page, and all eight are hidden when the page is null; paperwork, service and account always
 * appear.
 */
package au.com.dalvevel.watch.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.com.dalvevel.watch.WatchModel
import au.com.dalvevel.watch.data.bool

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
            Item("papers", "Paperwork and photos", true),
            Item("service", "Book a service", true),
            Item("account", "Account", true),
        )
        // Filtering keeps declaration order, so the buttons appear in list order; the lambda
        // parameter named Item shadows the class name.
        items.filter { it.show }.forEach { Item ->
            GhostButton(Item.label) { model.openFeature(Item.id) }
        }
    }
}
