package au.com.dalvevel.watch.data

/**
 * A release the server is offering. [apkUrl] is already absolute.
 */
data class AppOffer(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val notes: String,
)
