/*
 * Draws the attention group's header row in a lazy list, passing the title and group size to
 * FleetHead.
 */
package au.com.dalvevel.watch.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

// "Needs a look" header, with the number of systems in the attention group.
internal class AttentionHeader(private val attention: List<JSONObject>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // An empty list shows a count of 0.
        FleetHead("Needs a look", "${attention.size}")
    }
}
