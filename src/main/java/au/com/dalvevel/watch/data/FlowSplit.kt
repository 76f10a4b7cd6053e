/*
 * Apportions one slot's metered energy into the seven source-to-sink flows of EnergySplit. It
 * clamps the inputs first, then allocates greedily, so each flow takes only what its source has
 * left and what its sink still needs.
 */
package au.com.dalvevel.watch.data

/**
 * Split one slot's energy balance into where it went. Each bucket is bounded by both its
 * source and its sink; negative meter noise reads as zero; without a grid the grid values
 * are zero, without a battery the battery values are zero.
 * Grid import serves home first, then battery charging; battery discharge serves home,
 * then export; solar fills what remains of home, export and charging in that order.
 */
fun splitEnergy(
    solar: Float,
    home: Float,
    bought: Float,
    exported: Float,
    charged: Float,
    discharged: Float,
    hasGrid: Boolean,
    hasBattery: Boolean,
): EnergySplit {
    val sol = solar.coerceAtLeast(0f)
    val hom = home.coerceAtLeast(0f)
    // The flags zero out whole meters, so a site without a grid or battery never shows flows
    // through them, even when those meters report values.
    val buy = if (hasGrid) bought.coerceAtLeast(0f) else 0f
    val exp = if (hasGrid) exported.coerceAtLeast(0f) else 0f
    val chg = if (hasBattery) charged.coerceAtLeast(0f) else 0f
    val dis = if (hasBattery) discharged.coerceAtLeast(0f) else 0f

    val gridHome = minOf(buy, hom)                                   // grid → home
    val battHome = minOf(dis, maxOf(0f, hom - gridHome))             // battery → home
    val solHome = maxOf(0f, minOf(sol, hom - gridHome - battHome))   // solar → home
    val gridCharge = minOf(maxOf(0f, buy - gridHome), chg)           // grid → battery
    val battExport = minOf(maxOf(0f, dis - battHome), exp)           // battery → grid
    // Example with solar 5, home 2, export 4 and no import or battery: solar to home is 2 and
    // battery export is 0. Solar export is then min(4, 5 − 2) = 3, so one unit of reported export
    // is left unassigned.
    val solExport = minOf(maxOf(0f, exp - battExport), maxOf(0f, sol - solHome))
    val solCharge = minOf(
        maxOf(0f, chg - gridCharge),
        maxOf(0f, sol - solHome - solExport),
    )
    return EnergySplit(solHome, solExport, solCharge, battHome, battExport, gridHome, gridCharge)
}
