/*
 * Job 24: the performance and history screens, opened by their feature ids.
 */
package au.com.dalvevel.watch

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Test

class FeatureIdTest : AppTest() {
    private val day = DateTimeFormatter.ofPattern("EEE d", Locale.ENGLISH)

    @Test
    fun performanceAndHistory() {
        signIn()
        waitFor("Figtree Street home")
        model().openFeature("performance")
        waitFor("Performance monitoring")
        waitFor("Specific yield")
        waitFor("Inverter Helio H5-RS")
        tap("← Back")
        waitFor("Figtree Street home")
        model().openFeature("history")
        waitFor("Historical data")
        val first = LocalDate.now().withDayOfMonth(1)
        waitFor(first.format(day))
        // A month back.
        compose.onNodeWithContentDescription("prev").performClick()
        waitFor(first.minusDays(1).format(day))
    }
}
