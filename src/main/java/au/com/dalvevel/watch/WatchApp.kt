/*
 * Creates the process-wide session store and API client, which the alert worker reaches by casting
 * applicationContext. It also registers the alert notification channel and starts the periodic
 * check when a session already exists. The session must be built first because the API client
 * takes it.
 */
package au.com.dalvevel.watch

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import au.com.dalvevel.watch.data.SessionStore
import au.com.dalvevel.watch.data.WatchApi
import java.util.concurrent.TimeUnit

/**
 * Process-wide singletons: one session store and one API client.
 */
class WatchApp : Application() {

    /**
     * Both fields are assigned only in onCreate, before any activity or worker uses them, and
     * nothing outside this class can reassign them.
     */
    lateinit var session: SessionStore
        private set
    lateinit var api: WatchApi
        private set

    override fun onCreate() {
        super.onCreate()
        session = SessionStore(this)
        api = WatchApi(session)

        // Notification channel must exist before any alert can post.
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "System alerts", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "When Solpac Watch has been in touch, or your system stops reporting."
            }
        )

        if (session.hasSession) scheduleAlerts()
    }

    /**
     * Periodic alert check every 6 hours, network required.
     */
    fun scheduleAlerts() {
        val request = PeriodicWorkRequestBuilder<WatchAlertWorker>(6, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // UPDATE keeps a single job named watch-alerts, so calling this again swaps in the new
        // request instead of queuing a second job.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "watch-alerts", ExistingPeriodicWorkPolicy.UPDATE, request
        )
    }

    companion object {
        /**
         * This is the channel id that WatchAlertWorker posts to.
         */
        const val CHANNEL = "system"
    }
}
