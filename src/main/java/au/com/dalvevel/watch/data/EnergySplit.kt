package au.com.dalvevel.watch.data

/**
 * Where one slot's energy went, by source (solar, battery, grid) and sink (home, export,
 * battery charging).
 */
data class EnergySplit(
    val solarHome: Float,
    val solarExport: Float,
    val solarCharge: Float,
    val batteryHome: Float,
    val batteryExport: Float,
    val gridHome: Float,
    val gridCharge: Float,
)
