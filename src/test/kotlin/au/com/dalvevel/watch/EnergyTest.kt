/*
 * The Energy tab (ranges, back/forward, drilling into a bar, totals, right now, the
 * day chart) and the big loads on a day. The stand-in's clock is pinned, so the readings are the same
 * on every run.
 */
package au.com.dalvevel.watch

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

class EnergyTest : AppTest() {
    override val portalNow = NOW

    private fun openEnergy() {
        signIn()
        waitFor("Figtree Street home")
        press("Energy")
        waitFor("Your energy")
    }

    // Text measured for real, so the chart's labels take their true widths.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun energy() {
        openEnergy()
        // A day: right now, the totals and the day chart.
        waitFor("10 Dec 2026")
        waitFor("Right now")
        waitFor("24.8 kWh") // solar made so far today
        listOf("Solar made", "Home used", "Bought", "Sent to the grid", "Into the battery", "Out of the battery")
            .forEach { waitFor(it) }
        waitFor("Whole day")
        waitFor("Where the energy went")
        waitFor("of home use came from your own solar and battery", substring = true)
        // A finger held halfway across the day chart (62 readings so far) shows that time of day;
        // lifting it goes back to the whole day.
        val hint = compose.onNodeWithText("Drag across the line", substring = true).performScrollTo()
            .fetchSemanticsNode().boundsInRoot
        compose.onRoot().performTouchInput { down(Offset(hint.center.x, hint.top - 60.dp.toPx())) }
        waitFor("7:30 am")
        compose.onRoot().performTouchInput { up() }
        waitFor("Whole day")
        // A week, then a tap on its Wednesday opens that day; back and forward step a day.
        tap("Week")
        waitFor("7 Dec 2026 – 13 Dec 2026")
        tap("9 Dec 2026")
        // The period shows the tapped day once its reply is in (back and forward step from it).
        waitFor("9 Dec 2026")
        waitFor("Right now")
        tap("‹ Back")
        waitFor("8 Dec 2026")
        tap("Forward ›")
        waitFor("9 Dec 2026")
        // A month and a year list their own span.
        tap("Month")
        waitFor("1 Dec – 31 Dec 2026")
        tap("Year")
        waitFor("1 Jan – 31 Dec 2026")
        // Every month's label can be tapped, December's too.
        compose.onNode(hasText("2026-12") and hasClickAction()).performScrollTo().assertIsDisplayed().performClick()
        waitFor("1 Dec – 31 Dec 2026")
    }

    @Test
    fun drillingDownFromAllAndNoStepPastToday() {
        openEnergy()
        waitFor("10 Dec 2026")
        // Today is the last day: forward stays on it.
        tap("Forward ›")
        assertEquals("2026-12-10", model().energyDate)
        tap("All")
        waitFor("Since 14 Mar 2022")
        compose.onNode(hasText("‹ Back") and hasClickAction()).assertIsNotEnabled()
        tap("2024")
        waitFor("1 Jan – 31 Dec 2024")
        tap("2024-02")
        waitFor("1 Feb – 29 Feb 2024")
        tap("‹ Back")
        waitFor("1 Jan – 31 Jan 2024")
    }

    @Test
    fun bigLoadsOnADay() {
        portal("put", "figtree-home", "upgrade", "true")
        openEnergy()
        waitFor("Looks like the pool pump")
        // Own name for the pool pump and every run like it.
        tap("Type my own name")
        type("Name", "Pool filter")
        waitFor("✓ Name every look-alike (11)")
        tap("Use this name")
        waitFor("Named it “Pool filter”, and the ones like it.")
        waitFor("Tidy away")
        // The next unnamed one takes its suggestion; the one after a picked kind.
        tap("Name this one")
        waitFor("Saved: Hot water.")
        tap("Pick a name")
        tap("Dishwasher")
        waitFor("Saved: Dishwasher.")
        waitGone("Looks like the clothes dryer")
        // Tidying the saved name away gives the pool pump its guess back; then it wasn't that.
        tap("Tidy away")
        waitFor("Tidied away “Pool filter”.")
        waitFor("Looks like the pool pump")
        tap("Pick a name")
        tap("It wasn't that")
        waitFor("Got it, it wasn’t that.")
        waitFor("Something big")
        // A load marked by two clock times.
        tap("Name something by its time")
        type("From", "11:45 am")
        type("To", "1 pm")
        type("Name", "Kettle run")
        tap("Make it a load")
        waitFor("Marked “Kettle run”, 11:45 am to 1 pm", substring = true)
        waitFor("Kettle run")
        // The marked load takes a new name.
        tap("Rename")
        type("Name", "Urn")
        tap("Use this name")
        waitFor("Renamed “Kettle run” to “Urn”.")
        waitFor("Urn")
    }

    @Test
    fun bigLoadsNeedTheUpgrade() {
        openEnergy()
        waitFor("Energy insights are part of the Solpac Watch upgrade.")
    }

    @Test
    fun namingAndMarkingALoadCheckWhatIsTyped() {
        portal("put", "figtree-home", "upgrade", "true")
        openEnergy()
        tap("Type my own name")
        tap("Use this name")
        waitFor("Type a name for it.")
        tap("Type my own name")
        tap("Name something by its time")
        type("Name", "Heater")
        type("From", "8 pm")
        type("To", "nine")
        tap("Make it a load")
        waitFor("Use times like 6:30 am and 8 am.")
        type("To", "7 pm")
        tap("Make it a load")
        waitFor("The end needs to be later than the start.")
        // Later today than the last reading: the portal's own message.
        type("To", "9 pm")
        tap("Make it a load")
        waitFor("That time hasn’t been read yet.")
    }

    companion object {
        /** A Thursday afternoon, Brisbane time. */
        const val NOW = "2026-12-10T15:30"
    }
}
