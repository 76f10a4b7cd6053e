/*
 * Labels a load kind by its "label" string, falling back to its "kind" string when the label is
 * blank.
 */
package au.com.dalvevel.watch.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import au.com.dalvevel.watch.data.str
import org.json.JSONObject

@Composable internal fun RowScope.KindLabel(k: JSONObject) { val s = str(k, "label"); Text(if (s.isBlank()) str(k, "kind") else s) }
