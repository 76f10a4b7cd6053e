/*
 * Switching systems, through the Home header's menu (two or more systems) and, for staff,
 * through the fleet list and "← Fleet".
 */
package au.com.dalvevel.watch

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test
import org.robolectric.annotation.Config

class SwitchingSystemsTest : AppTest() {
    @Test
    fun switchingSystems() {
        signIn()
        waitFor("Figtree Street home")
        tap("Figtree Street home")
        press("Citizen Bakery")
        waitGone("Figtree Street home")
        waitFor("Citizen Bakery")
        // the choice is remembered
        restart()
        waitFor("Citizen Bakery")
        compose.onNodeWithText("Figtree Street home").assertDoesNotExist()
    }

    // A tall screen, so the whole fleet list is laid out.
    @Test
    @Config(qualifiers = "h1000dp")
    fun staffFleet() {
        signIn(STAFF, STAFF_PASSWORD)
        waitFor("2 of 3 need a look.")
        // Two groups with their counts; each card its status, power now, today's energy and alerts.
        waitFor("Needs a look")
        waitFor("The rest")
        waitFor("Not reporting")
        waitFor("Running")
        waitFor(" now · ", substring = true)
        waitFor(" today · 1 alert", substring = true)
        // Every system opens from its card, running or not, and "← Fleet" comes back.
        for (name in listOf("Figtree Street home", "Ridge Road farm", "Citizen Bakery")) {
            tap(name)
            // its page is up: its name on the header menu and on the hero
            compose.waitUntil(30_000) { compose.onAllNodes(hasText(name)).fetchSemanticsNodes().size == 2 }
            tap("← Fleet")
            waitFor("The fleet")
        }
    }
}
