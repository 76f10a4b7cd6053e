package au.com.dalvevel.watch.ui

// Power-flow values
internal data class Flows(
    val p: Float, val l: Float, val i: Float, val x: Float, val c: Float, val d: Float,
)
