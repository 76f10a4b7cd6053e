/*
 * Words the scope of a label choice: while allLike is set it names the load's "like" count, which
 * optInt reads as 0 when missing.
 */
package au.com.dalvevel.watch.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Composable private fun RowScope.AllLikeLabel(load: JSONObject, allLike: MutableState<Boolean>) { Text(if (allLike.value) "And the ${load.optInt("like")} like it" else "Only this one") }
