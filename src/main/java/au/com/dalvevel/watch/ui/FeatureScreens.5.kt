/*
 * Renders a card for one appliance held as a JSON object, showing its label, a health phrase, any
 * alert, and its usual power and duration. Every button builds a "me-label" action holding the
 * appliance's pid, a kind and a name, and passes it to model.act. The callback then reloads My
 * Energy for the same range and date, so the card redraws from fresh data. The kind choices and
 * the name field are local UI state shown only while the card is expanded.
 */
package au.com.dalvevel.watch.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.com.dalvevel.watch.WatchModel
import au.com.dalvevel.watch.data.Fmt
import au.com.dalvevel.watch.data.bool
import au.com.dalvevel.watch.data.dbl
import au.com.dalvevel.watch.data.str
import org.json.JSONObject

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
