/*
 * Two Compose screens show a JSON response held on WatchModel: a title, any error text, then a
 * loading note, an upgrade notice when "locked" is true, or content from the "result" object,
 * falling back to the whole response. BillScreen starts its own load, while FeatureBody only reads
 * featureBusy and featureJson and offers a back button.
 */
package au.com.dalvevel.watch.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.com.dalvevel.watch.WatchModel
import au.com.dalvevel.watch.data.bool
import au.com.dalvevel.watch.data.obj
import org.json.JSONObject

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
