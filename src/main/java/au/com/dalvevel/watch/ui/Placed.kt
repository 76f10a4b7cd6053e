/*
 * Holds a SankeyNode together with its drawn position, height and flow.
 */
package au.com.dalvevel.watch.ui

internal data class Placed(val node: SankeyNode, val x: Float, val y: Float, val h: Float, val flow: Float)
