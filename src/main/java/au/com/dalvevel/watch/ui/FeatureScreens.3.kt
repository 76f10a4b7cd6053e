/*
 * Renders an editor for a JSON bill. One card sets the billing period and start date. A second
 * card lets the user pick a retailer and plan, and appears only when the bill carries a pick
 * object. Both cards send a bill-set action through model.act and show its reply in the shared
 * msg. State is keyed on the incoming JSON values, so fresh bill data resets the fields while
 * edits survive ordinary recomposition.
 */
package au.com.dalvevel.watch.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import au.com.dalvevel.watch.WatchModel
import au.com.dalvevel.watch.data.arr
import au.com.dalvevel.watch.data.obj
import au.com.dalvevel.watch.data.objects
import au.com.dalvevel.watch.data.str
import org.json.JSONObject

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
