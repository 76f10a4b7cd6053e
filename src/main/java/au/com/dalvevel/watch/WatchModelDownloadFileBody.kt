/*
 * Downloads a document into the app cache on the IO dispatcher, then opens it and reports the
 * outcome through onMsg, where a leading "!" marks an error.
 */
package au.com.dalvevel.watch

import android.content.Context
import au.com.dalvevel.watch.ui.openPdf
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Download and open a document. */
internal suspend fun WatchModel.downloadFileBody(
    context: Context,
    path: String,
    name: String,
    onMsg: (String) -> Unit,
) {
    // Keep the chosen name while making it safe as a cache filename.
    val safe = name.replace(Regex("[^A-Za-z0-9._-]"), "-").ifBlank { "brightgrid.pdf" }
    // For example, a name of "Bill May.pdf" is stored as docs/Bill-May.pdf under the cache
    // directory.
    val out = File(File(context.cacheDir, "docs"), safe)
    val error = withContext(Dispatchers.IO) { downloadFileError(path, out) }
    if (error != null) {
        onMsg("!$error")
        return
    }
    onMsg("Opened.")
    openPdf(context, out)
}
