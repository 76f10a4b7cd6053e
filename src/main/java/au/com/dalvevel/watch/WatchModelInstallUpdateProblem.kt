/*
 * Returns the download's problem, or else the result of checking the APK against the offered
 * version code.
 */
package au.com.dalvevel.watch

import au.com.dalvevel.watch.data.AppOffer
import java.io.File

/** Download an update and verify it. */
internal suspend fun WatchModel.installUpdateProblem(offer: AppOffer, out: File): String? {
    return api.downloadApk(offer.apkUrl, out) ?: verifyApk(out, offer.versionCode)
}
