/*
 * Draws the header row above the remaining systems in a lazy list through FleetHead.
 */
package au.com.dalvevel.watch.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

// Header for the remaining systems: "All systems" when nothing needs a look, otherwise "The rest".
// Counts the rest.
internal class RestHeader(private val attention: List<JSONObject>, private val rest: List<JSONObject>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The title depends on the attention list but the count comes from rest, so 0 attention
        // and 5 rest gives All systems, 5.
        FleetHead(if (attention.isEmpty()) "All systems" else "The rest", "${rest.size}")
    }
}
