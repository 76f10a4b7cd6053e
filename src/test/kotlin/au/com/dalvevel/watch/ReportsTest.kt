/*
 * The commercial site's performance sheet with its O&M report, and the reports, one
 * PDF for each period. A PDF is saved under the cache's docs/ and handed to a viewer chooser.
 */
package au.com.dalvevel.watch

import android.content.Intent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ReportsTest : AppTest() {
    override val portalNow = EnergyTest.NOW

    /** Waits for the viewer chooser and checks it opens [name] from docs/ as a PDF. */
    private fun opened(name: String) {
        val shadow = shadowOf(app)
        var chooser: Intent? = null
        // Other starts (the notification permission request) are passed over; idling lets the
        // download's reply reach the main thread.
        compose.waitUntil(60_000) {
            compose.waitForIdle()
            while (chooser == null) chooser = (shadow.nextStartedActivity ?: break).takeIf { it.action == Intent.ACTION_CHOOSER }
            chooser != null
        }
        @Suppress("DEPRECATION")
        val view = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        assertTrue(view.data.toString().endsWith("/docs/$name"))
        val file = File(File(app.cacheDir, "docs"), name)
        assertTrue(file.readText(Charsets.ISO_8859_1).startsWith("%PDF"))
    }

    /** Switches to the commercial site and opens its performance sheet. */
    private fun openSitePerformance() {
        signIn()
        tap("Figtree Street home")
        tap("Citizen Bakery")
        press("Account")
        tap("Site performance")
        waitFor("Monthly O&M reports")
    }

    /** Opens the reports list for the home system, with the upgrade on. */
    private fun openReports() {
        portal("put", "figtree-home", "upgrade", "true")
        signIn()
        waitFor("Figtree Street home")
        press("Account")
        tap("Reports")
    }

    @Test
    fun sitePerformance() {
        openSitePerformance()
        waitFor("Performance ratio")
        tap("2026-10")
        tap("Open report")
        opened("OM-2026-10.pdf")
        waitFor("Opened.")
    }

    @Test
    fun reports() {
        openReports()
        waitFor("A PDF of what it made and saved, for any period.")
        listOf(
            "Last month", "This month so far", "Last quarter", "This year so far", "Last year",
            "This financial year", "Last financial year", "The last 12 months", "Since it was installed",
        ).forEach { label ->
            tap(label)
            opened(label.replace(' ', '-') + ".pdf")
        }
    }

    @Test
    fun aReportThePortalRefusesShowsWhy() {
        openReports()
        // The upgrade lapses while the list is open.
        portal("put", "figtree-home", "upgrade", "false")
        tap("Last month")
        waitFor("Reports are part of the monitoring upgrade.")
    }

    @Test
    fun anOAndMReportThePortalRefusesShowsWhy() {
        openSitePerformance()
        // The site stops being a commercial one while the sheet is open.
        portal("put", "figtree-bakery", "comm", "false")
        tap("2026-10")
        tap("Open report")
        waitFor("O&M reports are for commercial sites.")
    }
}
