/*
 * Defines a record holding a chart node's id, label, value and colour.
 */
package au.com.dalvevel.watch.ui

import androidx.compose.ui.graphics.Color

internal data class SankeyNode(val id: String, val label: String, val value: Float, val color: Color)
