/*
 * Runs a background check that posts one notification when the chosen system reports an attention
 * or offline status. It needs a live session and lists the account's systems through me(). It uses
 * the saved system key if that key is still listed, then fetches the system and reads
 * system.status. A kind-and-text signature stored in session.lastAlert stops the same condition
 * from alerting twice until the system recovers. Fetch failures ask WorkManager to retry, and
 * every other early exit counts as success.
 */
package au.com.dalvevel.watch

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import au.com.dalvevel.watch.data.obj
import au.com.dalvevel.watch.data.str

/** Periodic check — see [WatchApp.scheduleAlerts]. */
class WatchAlertWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext as WatchApp
        if (!app.api.hasSession()) return Result.success()

        val system = try {
            val me = app.api.me()
            val list = me.optJSONArray("systems") ?: return Result.success()
            val keys = (0 until list.length())
                .mapNotNull { list.optJSONObject(it)?.optString("key")?.takeIf(String::isNotBlank) }
            // For example, a saved key "b" with listed keys ["a","c"] falls back to "a", and an
            // empty list ends the run.
            val key = app.session.systemKey.takeIf { it in keys }
                ?: keys.firstOrNull() ?: return Result.success()
            app.api.system(key)
        } catch (e: Exception) {
            // Any exception from me() or system() is retried later under WorkManager's backoff
            // rather than failing the periodic job.
            return Result.retry()
        }

        val status = obj(system, "system")?.let { obj(it, "status") } ?: return Result.success()
        val kind = status.str("kind")
        val text = status.str("text")
        // A recovery forgets the last alert, so the same condition coming back alerts again.
        if (kind != "attention" && kind != "offline") { app.session.lastAlert = ""; return Result.success() }

        // One alert per distinct condition until it changes.
        val sig = "$kind|$text"
        // For example, a lastAlert of "offline|No data" followed by that same status again
        // produces no second notification.
        if (sig == app.session.lastAlert) return Result.success()

        // Without the permission the signature is not stored, so the alert still posts on a later
        // run once permission is granted.
        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return Result.success()

        val intent = PendingIntent.getActivity(
            applicationContext, 0,
            Intent(applicationContext, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val note = NotificationCompat.Builder(applicationContext, WatchApp.CHANNEL)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("Solpac Watch")
            .setContentText(text.ifBlank { "Something needs a look on your system." })
            .setStyle(NotificationCompat.BigTextStyle().bigText(status.str("sub").ifBlank { text }))
            .setContentIntent(intent)
            .setAutoCancel(true)
            .build()
        // The fixed id 42 makes each new alert replace the previous one.
        NotificationManagerCompat.from(applicationContext).notify(42, note)

        app.session.lastAlert = sig
        return Result.success()
    }
}
