/*
 * The Home dashboard (hero, live flow, tiles, what we've been in touch about, storm
 * watch, the Wi-Fi guide, savings, battery health, equipment, warranties, history, the call, service
 * and upgrade buttons) and the parts editor on it.
 */
package au.com.dalvevel.watch

import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

class HomeTest : AppTest() {
    // A tall screen, so the whole flow diagram sits in view under the hero.
    @Test
    @Config(qualifiers = "h1000dp")
    fun home() {
        // A fault three days ago, so there is something we've been in touch about.
        val d = LocalDate.now().minusDays(3)
        portal("put", "figtree-home", "faults", """[{"code": "E021", "name": "Grid overvoltage",
            "meaning": "The grid ran high, so the inverter paused.", "from": "${d}T10:00", "to": "${d}T10:40"}]""")
        signIn()
        waitFor("12 Figtree St, Ashgrove QLD 4060 · Helio · 6.6 kW")
        waitFor("Afternoon output is down")
        waitFor("Updated", substring = true)

        // The live flow: a tap on the solar node (top centre of the diagram) tells its story.
        waitFor("Where the power is going")
        val hint = compose.onNode(hasText("Tap solar, home, the battery or the grid.")).fetchSemanticsNode()
        val width = compose.onRoot().fetchSemanticsNode().size.width
        val dp = hint.layoutInfo.density.density
        val canvas = width - 2 * (16 + 18) * dp
        compose.onRoot().performTouchInput {
            click(Offset(hint.boundsInRoot.left + canvas / 2, hint.boundsInRoot.bottom + 8 * dp + canvas * 34 / 420))
        }
        waitFor("The panels are making", substring = true)

        // Tiles, the fault we told about, savings, battery health, equipment, warranties, history.
        waitFor("6.6 kW")
        waitFor("What we’ve been in touch about")
        waitFor("Code E021: The grid ran high, so the inverter paused.")
        waitFor("Paying for itself")
        waitFor("$17,450")
        waitFor("Battery health")
        waitFor("16 × Lumen LM-415 415 W")
        waitFor("Helio H5-RS · HL5R2203140042")
        waitFor("Our workmanship until")
        waitFor("14 Mar 2032")
        waitFor("The last year")
        waitFor("Inverter fault E021 (Grid overvoltage)")

        tap("Call us")
        assertEquals(Intent.ACTION_DIAL, started().action)

        tap("Ask us to add it")
        waitFor("Thanks. We’ll call about adding the upgrade to Figtree Street home.")
        assertTrue(portal("system", "figtree-home").toString().contains("upgradeAsked"))

        tap("Book a service")
        waitFor("Tell us what’s happening in a line. We already know your system.")
    }

    @Test
    fun partsEditor() {
        // The bakery: two systems (East roof, West roof) to assign parts to.
        signIn()
        tap("Figtree Street home")
        press("Citizen Bakery")
        waitFor("East roof array")
        waitFor("$33,600")
        // A date not written YYYY-MM-DD is caught before anything is sent.
        typeAt("Install date", 0, "14/03/2022")
        tap("Save")
        waitFor("Use a date like 2024-03-01, and a cost in dollars.")
        typeAt("Install date", 0, "2023-08-01")
        // The west array goes, the east one is the whole site's, and a battery is added.
        compose.onAllNodes(hasText("Delete"))[1].performScrollTo().performClick()
        tap("Assign to East roof")
        tap("Assign to West roof")
        tap("Add another part")
        typeAt("Label", 1, "Shop battery")
        typeAt("Install date", 1, "2024-05-01")
        typeAt("Price (\$) GST inclusive", 1, "\$9,000")
        tap("Save")
        waitFor("Saved. The figures catch up in a moment.")
        // The page reloads after the reply: the system price is the two parts'.
        waitFor("$25,800")
        val saved = portal("system", "figtree-bakery").toString()
        assertTrue(saved.contains("\"kind\":\"solar\",\"label\":\"East roof array\",\"installed\":\"2023-08-01\",\"cost\":16800,\"system\":\"\""))
        assertTrue(saved.contains("\"kind\":\"battery\",\"label\":\"Shop battery\",\"installed\":\"2024-05-01\",\"cost\":9000"))
        assertTrue(!saved.contains("West roof array"))
    }

    @Test
    fun partsThePortalRefusesShowItsMessage() {
        signIn()
        waitFor("Install date and price")
        // A date of the right shape that isn't on the calendar is the portal's to refuse.
        typeAt("Install date", 1, "2022-02-30")
        tap("Save")
        waitFor("There’s no date 2022-02-30. Use a date like 2024-03-01.")
        assertTrue(portal("system", "figtree-home").toString().contains("\"installed\":\"2022-03-14\",\"cost\":8000"))
    }

    @Test
    fun stormWatchAndWifiGuideShowWhenTheyApply() {
        // A stormy morning for a system with the upgrade that stopped reporting the day before.
        // (AppTest clears the pinned clock after each test.)
        System.setProperty("portal.now", "2026-12-09T09:00")
        portal("put", "figtree-home", "upgrade", "true")
        portal("put", "figtree-home", "offlineSince", "\"2026-12-08T15:00\"")
        signIn()
        waitFor("Storm watch")
        waitFor("Storms are likely")
        waitFor("Helio usually drops off when the Wi-Fi does.")
        waitFor("Open the Helio Link app and reconnect the inverter.")
        waitFor("Dongle: HL-WiFi stick")
        tap("Wi-Fi guide")
        assertEquals("https://brightvale.example/inverter-wifi-guide", started().dataString)
        // With the upgrade on, there is nothing to ask for.
        assertTrue(compose.onAllNodes(hasText("Ask us to add it")).fetchSemanticsNodes().isEmpty())
    }

    /** Types into the [i]th text field labelled [label]. */
    private fun typeAt(label: String, i: Int, value: String) {
        waitFor(label)
        compose.onAllNodes(hasSetTextAction() and hasText(label))[i].performScrollTo().performTextReplacement(value)
    }
}
