/*
 * A record pairing a from and to label with a kWh amount and four floats.
 */
package au.com.dalvevel.watch.ui

internal data class Ribbon(
    val from: String,
    val to: String,
    val kwh: Float,
    val y0: Float,
    val t0: Float,
    val y1: Float,
    val t1: Float,
)
