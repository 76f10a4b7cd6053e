/*
 * Draws the attention-group system at index i as a SystemCard whose click selects it.
 */
package au.com.dalvevel.watch.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import au.com.dalvevel.watch.WatchModel
import org.json.JSONObject

internal class AttentionItemContent(private val items: List<JSONObject>, private val model: WatchModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val s = items[i]
        // The callback is remembered per model and s, so recomposition keeps the same object until
        // either changes.
        SystemCard(s, remember(model, s) { AttentionSelect(model, s) })
    }
}
