/*
 * The Account sheet (Account tab, then Account): email settings, asking about text alerts,
 * resending an invoice, changing the password, signing out other phones, privacy and terms, and
 * this release's notes from assets/changelog.json.
 */
package au.com.dalvevel.watch

import android.content.Intent
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

/**
 * Tests of the Account sheet, each signed in as Jane through the shared AppTest helpers.
 * openAccount reaches the sheet and waits for its release notes. The tests then fill its fields
 * and press its buttons by label, and check the banner text each action leaves. One test also
 * keeps a second portal session through its own HTTP client, to see it ended.
 */
class AccountTest : AppTest() {
    private fun openAccount() {
        signIn()
        press("Account")   // the tab
        tap("Account")     // its list's first entry of that name
        // tap returns once the entry is clicked, so this wait holds the steps below until the
        // sheet itself is shown.
        waitFor("This release")
    }

    @Test
    fun account() {
        openAccount()
        waitFor("Version 1.0.0 (1)")
        waitFor("The first release of Solpac Watch.")
        type("Send quotes, receipts and logbook emails to", "jane@citizen.example")
        tap("Save details")
        waitFor("Saved. Emails go to jane@citizen.example. Alarm emails repeat every 24 hours while an alarm lasts.")
        type("Mobile number", "0412 345 678")
        tap("Ask about text alerts")
        waitFor("Thanks. We\u2019ll call 0412 345 678 to confirm the price before any texts start.")
        tap("Resend")
        waitFor("Invoice INV-2041 is on its way to jane@citizen.example.")
        type("Current password", JANE_PASSWORD)
        type("New password", "brighter-roof-2025")
        tap("Change password")
        waitFor("Password changed. Use it the next time you sign in.")
        tap("Sign out other phones and browsers")
        // The portal is reset before each test, so this phone's session is the only one.
        waitFor("No other phones or browsers were signed in.")
        tap("Privacy")
        // started passes over other intents until a view intent arrives, and only the link's path
        // is checked.
        assertEquals("/privacy", started(Intent.ACTION_VIEW).data!!.path)
        tap("Terms")
        assertEquals("/terms", started(Intent.ACTION_VIEW).data!!.path)
    }

    @Test
    fun refusedPasswordChangeKeepsTheSavedPassword() {
        openAccount()
        type("Current password", "not-my-password")
        type("New password", "brighter-roof-2025")
        tap("Change password")
        waitFor("Your current password isn\u2019t right.")
        // A refused change must leave the stored password untouched, and the accepted one below
        // replaces it.
        assertEquals(JANE_PASSWORD, app.session.password)
        type("Current password", JANE_PASSWORD)
        type("New password", "brighter-roof-2025")
        tap("Change password")
        waitFor("Password changed. Use it the next time you sign in.")
        assertEquals("brighter-roof-2025", app.session.password)
    }

    @Test
    fun signOutOtherPhonesEndsTheirSessions() {
        // Jane is also signed in somewhere else.
        val other = OkHttpClient.Builder().followRedirects(false).build()
        // Redirects are off so the sign-in response's own Set-Cookie header is read, and only its
        // solpac_cust name=value pair is kept.
        val cookie = other.newCall(Request.Builder().url("https://portal.example/api/staff-calc.php")
            .post(FormBody.Builder().add("username", JANE).add("password", JANE_PASSWORD).build()).build())
            .execute().use { r -> r.headers("Set-Cookie").first { it.startsWith("solpac_cust=") }.substringBefore(";") }
        fun otherMe() = other.newCall(Request.Builder().url("https://portal.example/api/my-solar.php?me=1")
            .header("Cookie", cookie).build()).execute().use { it.code }
        assertEquals(200, otherMe())
        openAccount()
        tap("Sign out other phones and browsers")
        // The count includes this phone, so 2 means the one other session made above.
        waitFor("Signed in on 2 phones and browsers, this one included.")
        waitFor("Signed out 1 other phone or browser.")
        assertEquals(401, otherMe())
        // This phone stays signed in.
        press("Refresh")
        // The button reads Refreshing… while a refresh runs, so its label coming back marks the
        // end.
        waitFor("Refresh")
        assertNotNull(model().me)
    }
}
