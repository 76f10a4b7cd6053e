package au.com.dalvevel.watch.ui

/**
 * A single installed component. `kind` defaults to "solar"; every other
 * field defaults to "" so a part with missing info renders blank.
 */
internal data class Part(
    val id: String = "",
    val kind: String = "solar",
    val label: String = "",
    val installed: String = "",
    val cost: String = "",
    val system: String = "",
)
