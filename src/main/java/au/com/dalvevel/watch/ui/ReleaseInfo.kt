package au.com.dalvevel.watch.ui

/** The release this copy of the app is, and whether its notes describe it. */
data class ReleaseInfo(
    val name: String,
    val code: Long,
    val summary: String,
    val changes: List<String>,
    val notesName: String,
    val notesCode: Long,
)
