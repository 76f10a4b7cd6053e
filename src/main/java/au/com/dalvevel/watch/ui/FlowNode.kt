package au.com.dalvevel.watch.ui

/** A flow node's id, position and whether it sits beside. */
internal data class FlowNode(val id: String, val x: Float, val y: Float, val beside: Boolean)
