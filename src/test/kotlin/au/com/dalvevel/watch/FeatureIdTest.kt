/*
 * The performance and history screens, opened from the "Everything" list.
 */
package au.com.dalvevel.watch

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Test

/**
 * Runs one pass per site; each pass opens Performance monitoring and then Historical data, both
 * reached from the Account tab.
 */
class FeatureIdTest : AppTest() {
    /**
     * Labels days as the short weekday plus the day of the month, for example "Tue 1".
     */
    private val day = DateTimeFormatter.ofPattern("EEE d", Locale.ENGLISH)

    @Test
    fun performanceAndHistory() {
        signIn()
        waitFor("Figtree Street home")
        // Comes from LocalDate.now(), so the labels the history screen should show follow the
        // run's date.
        val first = LocalDate.now().withDayOfMonth(1)
        for (name in listOf("Figtree Street home", "Citizen Bakery")) {
            // Only the second pass switches sites: Home, then the current system's name to open
            // the picker, then the other site.
            if (name != "Figtree Street home") { press("Home"); tap("Figtree Street home"); press(name) }
            waitFor(name)
            press("Account")
            tap("Performance monitoring")
            waitFor("Specific yield")
            waitFor("Per inverter")
            tap("← Back")
            tap("Historical data")
            waitFor(first.format(day))
            // A month back, and forward again (the Home tab then closes the sheet).
            compose.onNodeWithContentDescription("prev").performClick()
            // The day before the first is the previous month's last day, so 1 Mar is expected to
            // show 28 or 29 Feb.
            waitFor(first.minusDays(1).format(day))
            compose.onNodeWithContentDescription("next").performClick()
            waitFor(first.format(day))
        }
    }
}
