/*
 * Renders one trend entry, held as a JSONObject, as a column of text and buttons, reading each
 * field through the str, dbl, arr and obj helpers. The card keeps no state of its own: each tap
 * sends a small JSON action with the entry's id to model.act, tagged "feature" with an empty
 * callback. The buttons only change when the card is recomposed with an updated entry.
 */
package au.com.dalvevel.watch.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import au.com.dalvevel.watch.WatchModel
import au.com.dalvevel.watch.data.Fmt
import au.com.dalvevel.watch.data.arr
import au.com.dalvevel.watch.data.dbl
import au.com.dalvevel.watch.data.obj
import au.com.dalvevel.watch.data.str
import org.json.JSONObject

/** One card on the Trends screen: what changed, by how much, the story,
 *  the detail lines, the prediction and the tip, and for shading it can ask
 *  "what's in the way?". Actions are sent through the model. */
@Composable
fun ColumnScope.TrendsCardContent(f: JSONObject, model: WatchModel) {
        Text(str(f, "title"), style = MaterialTheme.typography.titleMedium)
        // When pct is absent, no change line is shown. Degrade trends read as a yearly rate, and
        // every other kind gets a bare percent sign.
        dbl(f, "pct")?.let {
            Muted(Fmt.num(it, 1) + (if (str(f, "kind") == "degrade") "% a year" else "%"))
        }
        if (str(f, "story").isNotBlank()) Text(str(f, "story"), color = MaterialTheme.colorScheme.onSurface)
        // Each array entry becomes its own muted line, and optString turns any non-string entry
        // into text.
        arr(f, "lines")?.let { for (i in 0 until it.length()) Muted(it.optString(i)) }
        if (str(f, "predict").isNotBlank()) Muted(str(f, "predict"))
        if (str(f, "tip").isNotBlank()) Muted(str(f, "tip"))
        // "What's in the way?" — one tap records the likely cause.
        // Shows until a cause is recorded.
        if (str(f, "kind") == "shade" && obj(f, "cause") == null) {
            // Only the cause key goes to the model. The label is just what the button shows.
            for ((cause, label) in listOf(
                "tree" to "A tree", "building" to "A building", "antenna" to "An antenna",
                "unsure" to "Not sure")) {
                TextButton(
                    { model.act(JSONObject().put("action", "trend-cause")
                        .put("id", str(f, "id")).put("cause", cause), "feature") {} }) {
                    Text(label)
                }
            }
        }
        // Only offered while the change hasn't gone.
        if (str(f, "state") != "gone") {
            // Unlike the cause buttons, this action carries only the entry id.
            TextButton({
                model.act(JSONObject().put("action", "trend-fixed").put("id", str(f, "id")), "feature") {}
            }) {
                Text("Fixed it")
            }
        }
}
