/*
 * Refresh, the two-minute silent poll, the action banner and the dark/light toggle; and
 * what a refresh does once the portal has ended the session.
 */
package au.com.dalvevel.watch

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RefreshTest : AppTest() {
    @Test
    fun refreshPollBannerAndTheme() {
        signIn()
        waitFor("Figtree Street home")
        portal("put", "figtree-home", "name", "\"Figtree St home\"")
        tap("Refresh")
        waitFor("Figtree St home")
        // An action leaves its message in the banner until it is dismissed.
        tap("Ask us to add it")
        waitFor("Thanks. We’ll call about adding the upgrade to Figtree St home.")
        tap("Dismiss")
        waitGone("Thanks. We’ll call about adding the upgrade to Figtree St home.")
        // Signed out and in again: two minutes on, the poll fetches the page again without a tap,
        // and the upgrade's sheets show.
        press("Account")
        tap("Account")
        tap("Sign out")
        waitFor("Welcome back")
        tap("Sign in")
        press("Account")
        waitFor("Paperwork and photos")
        portal("put", "figtree-home", "upgrade", "true")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        waitFor("My energy")
        // Dark is the start; the choice of light outlives a restart.
        tap("Light")
        waitFor("Dark")
        assertFalse(model().dark)
        restart()
        waitFor("Figtree St home")
        waitFor("Dark")
    }

    @Test
    fun refreshAfterThePortalEndedTheSessionSignsOut() {
        signIn()
        waitFor("Figtree Street home")
        // The portal forgets every session.
        portal("reset")
        tap("Refresh")
        waitFor("Welcome back")
    }
}
