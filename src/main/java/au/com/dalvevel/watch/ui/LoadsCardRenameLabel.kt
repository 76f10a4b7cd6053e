/*
 * Shows a rename button's text: "Rename" when bool finds the load's "said" key true, otherwise
 * "Your own name".
 */
package au.com.dalvevel.watch.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import au.com.dalvevel.watch.data.bool
import org.json.JSONObject

@Composable private fun RowScope.RenameLabel(load: JSONObject) { Text(if (bool(load, "said")) "Rename" else "Your own name") }
