/*
 * The signed-in app. A top row holds refresh and the dark/light toggle; under it come the update
 * card and the banner left by the last action. The middle shows the open feature sheet while
 * `model.feature` holds an id, otherwise the screen of the selected tab, and a bottom bar picks
 * among the five tabs. Picking a tab closes any open sheet.
 */
package au.com.dalvevel.watch.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import au.com.dalvevel.watch.Tab
import au.com.dalvevel.watch.WatchModel

@Composable
fun Studio(model: WatchModel) {
    // The phone's back closes an open sheet, as the sheet's own Back does.
    BackHandler(enabled = model.feature != null) { model.closeFeature() }
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding(),
    ) {
        // Top row: the name, refresh and the theme toggle.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Solpac Watch", Modifier.weight(1f), color = gold,
                style = MaterialTheme.typography.titleMedium)
            // Disabled while a refresh runs, so the label shows it is under way.
            TextButton(onClick = { model.refresh() }, enabled = !model.refreshing) {
                Text(if (model.refreshing) "Refreshing…" else "Refresh")
            }
            // Names the theme a tap switches to; the model saves the choice.
            TextButton(onClick = { model.toggleTheme() }) { Text(if (model.dark) "Light" else "Dark") }
        }
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            UpdateNotice(model)
            // The last action's message, green when it worked and red when it didn't.
            model.banner?.let { text ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                        .background(if (model.actionOk) ok else bad).padding(start = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(text, Modifier.weight(1f), color = Color.White)
                    TextButton(onClick = { model.banner = null }) { Text("Dismiss", color = Color.White) }
                }
            }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (model.feature) {
                "myenergy" -> MyEnergyScreen(model)
                "insights" -> InsightsScreen(model)
                "night" -> NightScreen(model)
                "offgrid" -> OffgridScreen(model)
                "trends" -> TrendsScreen(model)
                "tariff" -> TariffScreen(model)
                "commercial" -> CommercialScreen(model)
                "reports" -> ReportsScreen(model)
                "papers" -> PapersScreen(model)
                "service" -> ServiceScreen(model)
                "account" -> AccountScreen(model)
                "performance" -> PerformanceScreen(model)
                "history" -> HistoryScreen(model)
                // No sheet (or an id with no screen): the selected tab.
                else -> when (model.tab) {
                    Tab.Home -> HomeScreen(model)
                    Tab.Energy -> EnergyScreen(model)
                    Tab.Money -> BillScreen(model)
                    Tab.System -> MonitoringScreen(model)
                    Tab.Account -> MoreScreen(model)
                }
            }
        }
        NavigationBar {
            Tab.entries.forEach { t ->
                NavigationBarItem(
                    selected = model.tab == t,
                    onClick = { model.closeFeature(); model.tab = t },
                    icon = {},
                    label = { Text(t.name) },
                )
            }
        }
    }
}
