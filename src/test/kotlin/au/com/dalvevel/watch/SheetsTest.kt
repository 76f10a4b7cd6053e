/*
 * The My energy sheet and the read-only sheets (insights, battery tonight, off the
 * grid, trends, tariff check), opened from the Account tab's list, and what an unpaid system gets.
 */
package au.com.dalvevel.watch

import androidx.compose.ui.test.hasText
import org.junit.Assert.assertTrue
import org.junit.Test

class SheetsTest : AppTest() {
    override val portalNow = EnergyTest.NOW

    private fun openList() {
        signIn()
        waitFor("Figtree Street home")
        press("Account")
        waitFor("Everything")
    }

    private fun sheet(item: String, title: String) {
        tap(item)
        waitFor(title)
    }

    @Test
    fun myEnergySheet() {
        portal("put", "figtree-home", "upgrade", "true")
        openList()
        sheet("My energy", "Used")
        listOf("Always on", "From solar", "Biggest user").forEach { waitFor(it) }
        // The pool pump's odd run today, dismissed.
        waitFor("Drew 1.5 kW on 10 Dec; it usually draws 1.1 kW.")
        tap("Not anymore")
        waitGone("Pool pump isn’t running as usual")
        // Labelling: confirm the biggest one's guess, then name the next one.
        waitFor("Probably the hot water")
        tap("Yes")
        waitFor("Hot water")
        waitGone("Probably the hot water")
        tap("Check")
        type("Custom name", "Spa pump")
        tap("Save name")
        waitGone("Probably the clothes dryer")
        waitFor("Spa pump")
        // The date walker: the day before has its own odd run; today's stays dismissed.
        tap("◀")
        waitFor("9 Dec 2026")
        waitFor("Drew 1.5 kW on 2 Dec; it usually draws 1.1 kW.")
        tap("▶")
        waitFor("10 Dec 2026")
        waitGone("Pool pump isn’t running as usual")
        // A week gives a daily figure too.
        tap("Week")
        waitFor("A day")
    }

    @Test
    fun sheets() {
        portal("put", "figtree-home", "upgrade", "true")
        openList()
        sheet("When to run things", "Energy insights")
        waitFor("to the grid in 30 days", substring = true)
        tap("← Back")
        sheet("Battery tonight", "runs short")
        waitFor("71% now")
        waitFor("will have 10% by morning")
        tap("← Back")
        sheet("Off the grid", "usable 5.5 of 6.4 kWh")
        waitFor("will not hold overnight")
        tap("← Back")
        sheet("Tariff check", "Your usage, repriced")
        waitFor("Single rate would have been the cheapest.")
        tap("← Back")
        sheet("How your panels are doing", "Afternoons are down")
        tap("A tree")
        waitFor("Thanks. We’ve noted it’s a tree.")
        waitGone("A tree")
        tap("Fixed it")
        waitFor("Good news.", substring = true)
    }

    @Test
    fun withoutTheUpgradeInsightsAreLockedAndPaidSheetsHidden() {
        openList()
        waitFor("Battery tonight")
        assertTrue(compose.onAllNodes(hasText("My energy")).fetchSemanticsNodes().isEmpty())
        assertTrue(compose.onAllNodes(hasText("Reports")).fetchSemanticsNodes().isEmpty())
        sheet("When to run things", "Energy insights")
        waitFor("This is part of the Solpac Watch upgrade.")
    }
}
