/*
 * Holds fixed web and phone links and turns server paths into absolute links: abs("/x") and
 * abs("x") both give BASE + "/x", and anything starting with "http" is returned unchanged.
 */
package au.com.dalvevel.watch.data

/** Fixed web URLs. */
object WatchUrls {
    const val BASE = "https://portal.example"
    const val CONNECT = "$BASE/connect"
    const val TERMS = "$BASE/terms"
    const val PRIVACY = "$BASE/privacy"
    const val WIFI = "https://energy.example/inverter-wifi-guide"
    const val PHONE = "tel:0700000000"

    /** Resolve a possibly relative path/URL to an absolute URL on [BASE]. */
    fun abs(path: String): String =
        if (path.startsWith("http")) path
        else if (path.startsWith("/")) "$BASE$path" else "$BASE/$path"
}
