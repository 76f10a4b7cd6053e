/*
 * Downloads a path into a file and returns null on success, otherwise the exception message or a
 * fallback.
 */
package au.com.dalvevel.watch

import java.io.File

/** Download and return any failure. */
internal suspend fun WatchModel.downloadFileError(path: String, out: File): String? {
    return try {
        api.download(path, out)
        null
    } catch (exc: Exception) {
        exc.message ?: "That file didn’t open."
    }
}
