/*
 * Job 8: switching systems, through the Home header's menu (two or more systems) and, for staff,
 * through the fleet list and "← Fleet".
 */
package au.com.dalvevel.watch

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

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

    @Test
    fun staffFleet() {
        signIn(STAFF, STAFF_PASSWORD)
        waitFor("2 of 3 need a look.")
        tap("Figtree Street home")
        // its page is up: its name on the header menu and on the hero
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Figtree Street home")).fetchSemanticsNodes().size == 2 }
        tap("← Fleet")
        waitFor("The fleet")
    }
}
