/*
 * Builds an update card from the model's update state, or nothing when no update is offered. The
 * version and notes are merged into one line, and a separate message from the model appears
 * beneath them when present. The two actions hand off to the model's installUpdate and
 * dismissUpdate, and both ignore taps while appUpdateBusy is true.
 */
package au.com.dalvevel.watch.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import au.com.dalvevel.watch.WatchModel

/**
 * Card for an available app update, with Install and Not now actions.
 * Shows nothing when no update is on offer.
 */
@Composable
fun UpdateNotice(model: WatchModel) {
    // Returning here exits before any layout is emitted, so a null update leaves no empty space.
    val update = model.appUpdate ?: return
    // The context is read during composition and captured by the Install click lambda, since
    // installUpdate takes it.
    val context = LocalContext.current
    // Blank parts are dropped before joining: versionName "2.1" with blank notes gives "2.1", and
    // if both are blank the result is "" and the line below is skipped.
    val notes = listOf(update.versionName, update.notes).filter { it.isNotBlank() }.joinToString(" · ")

    Column(Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(14.dp))
        .background(MaterialTheme.colorScheme.surface)
        .padding(horizontal = 14.dp, vertical = 10.dp),
        Arrangement.spacedBy(4.dp)) {
        Text("An update is available",
            modifier = Modifier.fillMaxWidth(),
            color = gold, style = MaterialTheme.typography.titleMedium,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (notes.isNotBlank()) Text(notes,
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodySmall,
            maxLines = 2, overflow = TextOverflow.Ellipsis)
        // This line is drawn only when appUpdateNote is non-null, and it may take up to three
        // lines.
        model.appUpdateNote?.let { Text(it,
            modifier = Modifier.fillMaxWidth(),
            color = bad, style = MaterialTheme.typography.bodySmall,
            maxLines = 3, overflow = TextOverflow.Ellipsis) }
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.Top) {
            // While busy the label reads Downloading… and taps are ignored, so installUpdate
            // cannot be started a second time.
            Text(if (model.appUpdateBusy) "Downloading…" else "Install",
                color = gold, style = MaterialTheme.typography.labelLarge,
                maxLines = 1, overflow = TextOverflow.Clip,
                modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable(enabled = !model.appUpdateBusy) {
                    model.installUpdate(context)
                }.padding(vertical = 6.dp))
            // Not now is disabled under the same busy flag.
            Text("Not now",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge,
                maxLines = 1, overflow = TextOverflow.Clip,
                modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable(enabled = !model.appUpdateBusy) {
                    model.dismissUpdate()
                }.padding(vertical = 6.dp))
        }
    }
}
