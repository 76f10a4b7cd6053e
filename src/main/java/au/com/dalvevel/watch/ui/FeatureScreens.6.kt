/*
 * Compose screens and helpers for the watch app: a chip row for picking a period, a date shifter
 * for stepping through periods, and a reports screen that downloads a PDF for a chosen period. On
 * the reports screen, one remembered status string holds the download progress. Each download
 * resets it to "Opening…" and then replaces it with whatever the callback from model.downloadFile
 * passes back.
 */
package au.com.dalvevel.watch.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import au.com.dalvevel.watch.WatchModel
import java.net.URLEncoder
import java.time.LocalDate

private fun applianceCardLambda71(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun applianceCardLambda72(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun applianceCardLambda74(state: MutableState<String>): String {
    return state.value
}

@Composable
private fun RowOfRanges(s: String, function: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        for (id in listOf("day", "week", "month", "year")) {
            // Only the chip whose id equals s is shown as selected, and a click passes the
            // lowercase id, not the capitalised label.
            val selected = s == id
            FilterChip(
                selected = selected,
                onClick = { function(id) },
                label = { Text(id.replaceFirstChar { it.uppercase() }) }
            )
        }
    }
}

/**
 * Moves date by a fixed number of days times dir, so a month is always 30 days and a year 365, not
 * calendar steps. Only the first ten characters are parsed, so any time suffix is dropped from the
 * result. Input shorter than ten characters or that fails to parse comes back unchanged.
 */
private fun shiftDate(date: String, range: String, dir: Int): String {
    if (date.length < 10) return date
    // An unknown range steps by one day.
    val step = mapOf("day" to 1L, "week" to 7L, "month" to 30L, "year" to 365L)[range] ?: 1L
    return try { LocalDate.parse(date.take(10)).plusDays(step * dir).toString() } catch (e: Exception) { date }
}

@Composable
fun ReportsScreen(model: WatchModel) {
    val context = LocalContext.current
    // Null hides the message line.
    val status = remember { mutableStateOf<String?>(null) }
    val opts = listOf(
        "last-month" to "Last month", "this-month" to "This month so far",
        "last-quarter" to "Last quarter", "this-year" to "This year so far",
        "last-year" to "Last year", "fy" to "This financial year",
        "last-fy" to "Last financial year", "12-months" to "The last 12 months",
        "install" to "Since it was installed"
    )
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = { model.closeFeature() }) { Text("← Back") }
        SectionTitle("Reports")
        Muted("A PDF of what it made and saved, for any period.")
        // A leading "!" marks an error message.
        status.value?.let { m ->
            Text(m.removePrefix("!"), color = if (m.startsWith("!")) bad else MaterialTheme.colorScheme.onSurface)
        }
        opts.forEach { (key, label) ->
            GhostButton(label, onClick = {
                status.value = "Opening…"
                model.downloadFile(context, "/api/my-solar.php?system=${URLEncoder.encode(model.key, "UTF-8")}&report=1&period=$key&dl=1",
                    "$label.pdf") { status.value = it }
            })
        }
    }
}
