/*
 * Renders a scrollable screen of paperwork buttons, maker cards and photos, all read from the
 * model's current page JSON; when page is null every section is skipped. Each document button goes
 * through openPaperDoc, which either opens the href as a link or asks the model to download it.
 * Photos load through Coil, using the HTTP client held by the app's api object.
 */
package au.com.dalvevel.watch.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import au.com.dalvevel.watch.WatchApp
import au.com.dalvevel.watch.WatchModel
import au.com.dalvevel.watch.data.WatchUrls
import au.com.dalvevel.watch.data.arr
import au.com.dalvevel.watch.data.bool
import au.com.dalvevel.watch.data.objects
import au.com.dalvevel.watch.data.str
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.request.ImageRequest
import org.json.JSONObject

// Paperwork, maker details and photos built from the model's page data.

@Composable
fun PapersScreen(model: WatchModel) {
    val context = LocalContext.current
    val page = model.page
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        TextButton(onClick = model::closeFeature) { Text("← System") }

        SectionTitle("Paperwork")
        // The ?. chain yields null when page or the array is missing, so forEach simply draws
        // nothing.
        val docs = page?.arr("docs")?.objects()
        docs?.forEach { doc ->
            GhostButton(doc.str("label")) { openPaperDoc(doc, context, model) }
            if (doc.str("sub").isNotBlank()) Muted(doc.str("sub"))
        }
        val maker = page?.arr("maker")?.objects()
        maker?.forEach { m ->
            WatchCard {
                Text(m.str("model"), fontWeight = FontWeight.SemiBold)
                // "model" is excluded because it is already shown as the card's title.
                JsonBlock(m, setOf("model"))
            }
        }
        // The placeholder shows only when both arr calls return null, which includes a null page.
        if (page?.arr("docs") == null && page?.arr("maker") == null) Muted("Nothing has been shared for this system yet.")

        SectionTitle("Photos")
        val photos = page?.arr("photos")?.objects()
        photos?.forEach { p ->
            val url = WatchUrls.abs(p.str("url"))
            AsyncImage(
                model = ImageRequest.Builder(context).data(url).build(),
                contentDescription = p.str("note").ifBlank { "System photo" },
                imageLoader = ImageLoader.Builder(context).okHttpClient((context.applicationContext as WatchApp).api.http).build(),
                modifier = Modifier.fillMaxWidth(),
            )
            if (p.str("note").isNotBlank()) Muted(p.str("note"))
        }
    }
}

// External or non-API links open in the browser; other documents are downloaded as PDF.
private fun openPaperDoc(doc: JSONObject, context: android.content.Context, model: WatchModel) {
    val href = doc.str("href")
    // An ext flag always wins; otherwise only absolute http(s) hrefs without "/api/" go to the
    // browser, so relative hrefs and API URLs are downloaded.
    if (doc.bool("ext") || (href.startsWith("http") && !href.contains("/api/"))) {
        openLink(context, href)
    } else {
        // The saved name is the label plus ".pdf", and the empty callback ignores the result.
        model.downloadFile(context, href, doc.str("label") + ".pdf") { }
    }
}
