/*
 * Holds power readings for each source, and any of them may be null.
 */
package au.com.dalvevel.watch.ui

internal data class Power(val solar: Float?, val home: Float?, val grid: Float?, val battery: Float?)
