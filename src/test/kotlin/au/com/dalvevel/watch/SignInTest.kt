/*
 * The start, signing in, a restored session, the two-step password reset, the
 * invite and signing out, with the refusals each form shows.
 */
package au.com.dalvevel.watch

import android.app.NotificationManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Each test starts from launch() or signIn() and checks its result on screen and, where it
 * matters, through app.session and app.api.
 */
class SignInTest : AppTest() {
    @Test
    fun start() {
        launch()
        waitFor("Welcome back")
        // Both session holders are checked, so neither may report a session before anyone signs
        // in.
        assertFalse(app.session.hasSession)
        assertFalse(app.api.hasSession())
        // The notification channel must exist after a launch alone, before any sign-in.
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(WatchApp.CHANNEL))
    }

    @Test
    fun signingIn() {
        signIn()
        waitFor("Figtree Street home")
    }

    @Test
    fun signInNeedsBothFieldsAndShowsThePortalsRefusal() {
        launch()
        type("Email", JANE)
        // An email alone leaves the button disabled.
        compose.onNodeWithText("Sign in").assertIsNotEnabled()
        // Three spaces count as no password, so the button stays disabled.
        type("Password", "   ")
        compose.onNodeWithText("Sign in").assertIsNotEnabled()
        type("Password", "not-her-password")
        compose.onNodeWithText("Sign in").assertIsEnabled()
        tap("Sign in")
        waitFor("That email or password isn\u2019t right. Check both, or reset your password.")
        // Blanking the email with a password still in place disables the button again.
        type("Email", " ")
        compose.onNodeWithText("Sign in").assertIsNotEnabled()
    }

    @Test
    fun restoredSession() {
        signIn()
        waitFor("Figtree Street home")
        // While the portal is held the saved session is still loading, so the splash shows.
        synchronized(ClassLoader.getSystemClassLoader().loadClass("portal.Portal")) {
            restart()
            compose.onNodeWithText("Solpac Watch").assertExists()
            compose.onNodeWithText("Welcome back").assertDoesNotExist()
        }
        waitFor("Figtree Street home")
        assertTrue(app.session.hasSession)
    }

    @Test
    fun restoredSessionThePortalEndedOpensSignIn() {
        signIn()
        waitFor("Figtree Street home")
        // Resetting the portal drops the session saved on the device, so the restore on restart
        // fails and the app falls back to sign-in.
        portal("reset")
        restart()
        waitFor("Welcome back")
        assertFalse(app.session.hasSession)
    }

    @Test
    fun signInWithNoSystemYet() {
        signIn(SAM, SAM_PASSWORD)
        waitFor("There\u2019s no system on this login yet", substring = true)
    }

    @Test
    fun restoredSessionNeedsStaySignedIn() {
        // With stay = false no session survives the restart.
        signIn(stay = false)
        waitFor("Figtree Street home")
        restart()
        waitFor("Welcome back")
        assertFalse(app.session.hasSession)
    }

    @Test
    fun restoredStaffSessionIsRefused() {
        signIn(STAFF, STAFF_PASSWORD)
        // A staff login is accepted at sign-in, but restoring its session on restart is refused
        // with a notice.
        waitFor("The fleet")
        restart()
        waitFor("Solpac Watch is for customers. Installers use Solpac Fleet.")
        assertFalse(app.session.hasSession)
        // A customer's sign-in clears the notice: it is gone once they sign out again.
        type("Email", JANE)
        type("Password", JANE_PASSWORD)
        tap("Sign in")
        press("Account")
        tap("Account")
        tap("Sign out")
        waitFor("Welcome back")
        waitGone("Solpac Watch is for customers. Installers use Solpac Fleet.")
    }

    @Test
    fun passwordReset() {
        launch()
        tap("Forgot your password?")
        askForCode()
        type("6-digit code", resetCode())
        type("New password", "brand-new-roof-1")
        tap("Change my password")
        waitFor("Welcome back")
        type("Password", "brand-new-roof-1")
        tap("Sign in")
        waitFor("Figtree Street home")
    }

    @Test
    fun passwordResetRefusals() {
        launch()
        tap("Forgot your password?")
        askForCode()
        // Adds one modulo 1,000,000 and pads to six digits, so "004211" becomes "004212" and
        // "999999" becomes "000000". The code is always wrong, but its shape is valid.
        type("6-digit code", "%06d".format((resetCode().toInt() + 1) % 1_000_000))
        type("New password", "too-short")
        tap("Change my password")
        // The length rule is reported first, before the wrong code is.
        waitFor("Use at least 10 characters.")
        type("New password", "long-enough-now")
        tap("Change my password")
        waitFor("That code isn\u2019t right, or it has run out. Ask for a new one.")
    }

    @Test
    fun invite() {
        launch()
        tap("I have a Brightline Monitor invite")
        // The link is pasted inside other text, and the form still finds it.
        type("Invite link", "Your link: https://portal.example/invite?t=$INVITE (valid 7 days)")
        type("New password", "chris-first-pw")
        type("Type it again", "chris-first-pw")
        tap("Set my password")
        waitFor("Figtree Street home")
    }

    @Test
    fun inviteRefusals() {
        launch()
        tap("I have a Brightline Monitor invite")
        // Only the part of the token before the dot is given, so the form rejects it as not an
        // invite link.
        type("Invite link", "https://portal.example/invite?t=c3f9a1b2")
        type("New password", "chris-first-pw")
        type("Type it again", "chris-first-pw")
        tap("Set my password")
        waitFor("That doesn\u2019t look like a Brightline Monitor invite link.")
        type("Invite link", "https://portal.example/invite?t=$INVITE")
        type("New password", "short")
        tap("Set my password")
        waitFor("Use at least 10 characters.")
        type("New password", "chris-first-pw2")
        tap("Set my password")
        waitFor("Those two don\u2019t match.")
        // Swapping every 'a' for 'b' keeps the token's length but makes it one the portal refuses.
        type("Invite link", "https://portal.example/invite?t=${INVITE.replace('a', 'b')}")
        // The confirmation matches again, so only the token is at fault.
        type("Type it again", "chris-first-pw2")
        tap("Set my password")
        waitFor("That invite link isn\u2019t one we sent. Ask us for a new one.")
    }

    @Test
    fun signingOut() {
        signIn()
        waitFor("Figtree Street home")
        press("Account")
        tap("Account")
        tap("Sign out")
        waitFor("Welcome back")
        assertFalse(app.session.hasSession)
        assertFalse(app.api.hasSession())
    }

    /** Step one of the reset, for Jane. */
    private fun askForCode() {
        type("Email", JANE)
        tap("Email me a code")
        // The reply is worded the same whether or not the email exists.
        waitFor("If that email is on a login, a 6-digit code is on its way. It lasts 15 minutes.")
    }

    /** The last code the stand-in logged for Jane (it writes the "email" to its log). */
    private fun resetCode(): String =
        File(System.getProperty("portal.log", "target/portal/portal.log")).readLines()
            .last { "reset code for $JANE:" in it }.takeLast(6)

    private companion object {
        const val INVITE = "c3f9a1b2c4d5e.aa32c2ccb466ca1a83cca6c66cc719d7be1aff55ee400114"
    }
}
