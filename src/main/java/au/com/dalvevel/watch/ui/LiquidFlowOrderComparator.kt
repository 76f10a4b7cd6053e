/*
 * Orders pairs by their key's rank in the order map, and a key missing from the map ranks 9.
 */
package au.com.dalvevel.watch.ui

import kotlin.comparisons.compareValues
import kotlin.Pair

private class LiquidFlowOrderComparator(private val order: Map<String, Int>) : Comparator<Pair<String, *>> {
    override fun compare(a: Pair<String, *>, b: Pair<String, *>): Int =
        compareValues(order[a.first] ?: 9, order[b.first] ?: 9)
}
