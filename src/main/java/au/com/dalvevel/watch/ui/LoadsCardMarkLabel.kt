/*
 * Toggles the marking button's text: "Cancel" while marking is on, otherwise the prompt to mark a
 * missed load.
 */
package au.com.dalvevel.watch.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable private fun RowScope.MarkLabel(marking: MutableState<Boolean>) { Text(if (marking.value) "Cancel" else "Mark a load it missed") }
