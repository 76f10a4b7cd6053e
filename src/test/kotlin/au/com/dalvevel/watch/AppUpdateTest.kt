/*
 * The app update. The stand-in offers the apk the build made (this package, one version
 * up); Install downloads it, checks it and hands it to the installer, or first sends the user to
 * the install-permission setting; "Not now" hides the offer for a day.
 */
package au.com.dalvevel.watch

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasText
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AppUpdateTest : AppTest() {
    @Test
    fun appUpdate() {
        // Robolectric keeps this setting in a static, so say where it starts.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        signIn()
        waitFor("Refresh")
        waitFor("An update is available")
        waitFor("1.0.1", substring = true)
        // No install permission yet: the setting opens and the card says why.
        press("Install")
        waitFor("Allow Solpac Watch to install updates, then tap Install again.")
        val settings = started(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
        assertEquals("package:au.com.dalvevel.watch", settings.dataString)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        press("Install")
        val view = started(Intent.ACTION_VIEW)
        assertEquals("application/vnd.android.package-archive", view.type)
        assertEquals("content://au.com.dalvevel.watch.files/updates/SolpacWatch-update.apk", view.dataString)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // what the installer is handed is the file the portal served
        assertEquals(File("target/portal/update.apk").length(), File(app.cacheDir, "updates/SolpacWatch-update.apk").length())
    }

    @Test
    fun anUpdateOfAnotherAppIsRefused() {
        // The portal offers a build of another package (the framework's own resources apk).
        val served = System.getProperty("portal.apk")
        System.setProperty("portal.apk", "/usr/share/android-framework-res/framework-res.apk")
        try {
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            launch()
            waitFor("10.0.0", substring = true)
            tap("Install")
            waitFor("That is not a Solpac Watch update.", timeout = 120_000)
            assertFalse(File(app.cacheDir, "updates/SolpacWatch-update.apk").exists())
            assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.action == Intent.ACTION_VIEW })
        } finally {
            System.setProperty("portal.apk", served)
        }
    }

    @Test
    fun notNowHidesTheOfferForADay() {
        signIn()
        waitFor("Refresh")
        press("Not now")
        waitGone("An update is available")
        // Within the day the restarted app (its check runs while the saved session reloads) offers nothing.
        restart()
        waitFor("Where the power is going")
        assertTrue(compose.onAllNodes(hasText("An update is available")).fetchSemanticsNodes().isEmpty())
        // A day on (the skip is dated a day earlier), it is back.
        app.session.updateIgnoredAt -= Duration.ofHours(25).toMillis()
        restart()
        waitFor("An update is available")
    }
}
