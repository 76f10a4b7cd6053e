package au.com.dalvevel.watch.data

/** One energy sample; any value may be missing. */
data class Slot(
    val solar: Double?,
    val home: Double?,
    val imported: Double?,
    val exported: Double?,
    val charged: Double?,
    val discharged: Double?,
    val soc: Double?,
)
