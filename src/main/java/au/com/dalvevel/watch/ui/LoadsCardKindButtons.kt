/*
 * Offers one button per suggested kind, plus a refusal button, for labelling a load. Each button
 * sends a "load-label" action carrying the date, load id and chosen kind to the model under
 * "loads". Its callback puts the returned string into msg and clears openNo.
 */
package au.com.dalvevel.watch.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import au.com.dalvevel.watch.WatchModel
import au.com.dalvevel.watch.data.str
import org.json.JSONObject

@Composable internal fun FlowRowScope.KindButtons(model: WatchModel, date: String, id: String, kinds: List<JSONObject>, msg: MutableState<String?>, openNo: MutableState<String?>) {
    kinds.forEach { k ->
        TextButton(onClick = {
            model.act(JSONObject().put("action", "load-label").put("date", date).put("id", id).put("kind", str(k, "kind")), "loads") { msg.value = it ?: ""; openNo.value = null }
        }) { KindLabel(k) }
    }
    // Sends the fixed kind "no" instead of a listed kind, with the same reply handling as the kind
    // buttons.
    TextButton(onClick = { model.act(JSONObject().put("action", "load-label").put("date", date).put("id", id).put("kind", "no"), "loads") { msg.value = it ?: ""; openNo.value = null } }) { Text("It wasn't that") }
}
