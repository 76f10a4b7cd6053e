/*
 * The background alert. Sign-in schedules WatchAlertWorker; a run posts one notification
 * for the open system's attention or offline condition (figtree-home's open trend makes it
 * "attention"), once per condition.
 */
package au.com.dalvevel.watch

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNotificationManager

class AlertWorkerTest : AppTest() {
    private val notes: ShadowNotificationManager
        get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun check(): ListenableWorker.Result =
        runBlocking { TestListenableWorkerBuilder<WatchAlertWorker>(app).build().doWork() }

    private fun shown(): String? =
        notes.getNotification(42)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Test
    fun backgroundAlert() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn()
        waitFor("Where the power is going")
        val job = WorkManager.getInstance(app).getWorkInfosForUniqueWork("watch-alerts").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, job.state)
        assertEquals(ListenableWorker.Result.success(), check())
        assertEquals(1, notes.size())
        assertEquals("Afternoon output is down", shown())
        assertEquals(WatchApp.CHANNEL, notes.getNotification(42).channelId)
    }

    @Test
    fun oneAlertPerCondition() {
        signIn()
        waitFor("Where the power is going")
        // Without the permission nothing posts, and the condition is not marked as told.
        assertEquals(ListenableWorker.Result.success(), check())
        assertEquals(0, notes.size())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        check()
        assertEquals("Afternoon output is down", shown())
        // The same condition again: no second alert, even once the first is swiped away.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        check()
        assertEquals(0, notes.size())
        // A new condition alerts.
        val since = LocalDateTime.now().minusHours(3).truncatedTo(ChronoUnit.MINUTES)
        portal("put", "figtree-home", "offlineSince", "\"$since\"")
        check()
        assertEquals("Not reporting", shown())
        // Running well again, then off again: the condition is told anew.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        portal("put", "figtree-home", "offlineSince", "\"\"")
        portal("put", "figtree-home", "shade", "null")
        check()
        assertEquals(0, notes.size())
        portal("put", "figtree-home", "offlineSince", "\"$since\"")
        check()
        assertEquals("Not reporting", shown())
        // A session the portal no longer knows is retried later.
        portal("reset")
        assertEquals(ListenableWorker.Result.retry(), check())
    }
}
