/*
 * Paperwork and photos (documents open or download, maker cards, photos through
 * Coil) and booking a service, in the stand-in's area and out of it.
 */
package au.com.dalvevel.watch

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PapersServiceTest : AppTest() {
    @Test
    fun paperworkAndPhotos() {
        val log = File(System.getProperty("portal.log", "target/portal/portal.log"))
        val from = log.length()
        // The manual's line under it comes as JSON null.
        val docs = JSONObject(portal("system", "figtree-home") as String).getJSONArray("docs")
        docs.getJSONObject(2).put("sub", JSONObject.NULL)
        portal("put", "figtree-home", "docs", docs.toString())
        signIn()
        waitFor("Figtree Street home")
        tap("Account")
        tap("Paperwork and photos")
        // The maker cards.
        waitFor("Helio H5-RS")
        waitFor("1800 000 431")
        // The manual shows no line for the missing one.
        waitFor("Inverter manual")
        assertTrue(compose.onAllNodes(hasText("null")).fetchSemanticsNodes().isEmpty())
        // A document of the portal's is downloaded, then handed to a viewer.
        tap("Electrical safety certificate")
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", view.type)
        assertEquals("content://au.com.dalvevel.watch.files/docs/Electrical-safety-certificate.pdf", view.dataString)
        assertTrue(File(app.cacheDir, "docs/Electrical-safety-certificate.pdf").readText().startsWith("%PDF"))
        // One on the maker's site opens outside.
        tap("Inverter manual")
        assertEquals("https://helio.example/manuals/h5-rs", started().dataString)
        // Both photos came through Coil, on the signed-in session.
        waitFor("Battery and inverter in the garage.")
        compose.waitUntil(30_000) {
            compose.waitForIdle()
            val served = log.readBytes().decodeToString(from.toInt())
            served.contains("photo=roof -> 200") && served.contains("photo=battery -> 200")
        }
    }

    @Test
    fun bookAService() {
        signIn()
        waitFor("Figtree Street home")
        // In area: the home in Ashgrove.
        tap("Book a service")
        waitFor("Tell us what’s happening in a line. We already know your system.")
        type("What do you need?", "The inverter beeps at night.")
        tap("Send")
        waitFor("Booked. We’ll call within one business day to pick a time at 12 Figtree St, Ashgrove QLD 4060. Reference SV-1001.")
        // Out of area: the bakery in Toowoomba, whose details go to the installer named.
        tap("‹ Back")
        tap("Figtree Street home")
        tap("Citizen Bakery")
        waitFor("3/88 Mill Rd, Toowoomba QLD 4350", substring = true)
        tap("Book a service")
        waitFor("Tell us what’s happening and who you’d like us to send your system details to.")
        type("What do you need?", "The west roof reads low.")
        type("Installer / business", "Range Solar")
        type("Installer's email", "jobs@rangesolar.example")
        tap("Send")
        waitFor("We’ve sent your system’s details and your note to Range Solar at jobs@rangesolar.example. Reference SV-1001.")
    }

    @Test
    fun serviceNeedsANoteAndOutOfAreaTheInstaller() {
        portal("put", "figtree-home", "outOfArea", "true")
        signIn()
        tap("Book a service")
        waitFor("Installer / business")
        compose.onNode(hasText("Send") and hasClickAction()).assertIsNotEnabled()
        type("What do you need?", "Please check the battery.")
        tap("Send")
        waitFor("Tell us the installer’s business and email.")
    }
}
