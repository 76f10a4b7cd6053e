/*
 * What every test starts from: the portal stand-in (one per JVM, loaded outside Robolectric's
 * sandbox and reset to its data file), WorkManager in test mode (Robolectric starts no content
 * provider), and MainActivity launched the way the launcher starts the app.
 */
package au.com.dalvevel.watch

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    var scenario: ActivityScenario<MainActivity>? = null
    /** A fixed "now" for the stand-in's readings, for tests whose figures depend on the day. */
    open val portalNow: String? = null
    val app: WatchApp get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startPortal() {
        portalNow?.let { System.setProperty("portal.now", it) }
        portal("ensureStarted")
        portal("reset")
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // Lifecycle keeps the first test's Application in a static factory, which would hand every
        // later test's WatchModel that old app's session and API client.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @After
    fun closeApp() {
        scenario?.close()
        System.clearProperty("portal.now")
    }

    /** FileProvider keeps its roots per authority in a static map, but each test has its own cache dir. */
    @Before
    fun forgetFileRoots() {
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
            .apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Starts MainActivity, as the launcher does. */
    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** A restart: the app's singletons are built again from what was saved, then the activity. */
    fun restart() {
        scenario?.close()
        app.onCreate()
        launch()
    }

    /** The model the running activity shows. */
    fun model(): WatchModel {
        var m: WatchModel? = null
        scenario!!.onActivity { m = androidx.lifecycle.ViewModelProvider(it)[WatchModel::class.java] }
        return m!!
    }

    fun waitFor(text: String, substring: Boolean = false, timeout: Long = 30_000) =
        compose.waitUntil(timeout) {
            compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
        }

    fun waitGone(text: String, substring: Boolean = false, timeout: Long = 30_000) =
        compose.waitUntil(timeout) {
            compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isEmpty()
        }

    fun tap(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        val node = compose.onAllNodes(hasText(text, substring))[0]
        // Tabs, the top row and the banner sit outside any scrolling column.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** Taps the first node showing [text] where it stands (a tab, a menu item: nothing to scroll). */
    fun press(text: String) {
        waitFor(text)
        compose.onAllNodes(hasText(text))[0].performClick()
    }

    /** Types into the text field labelled [label]. */
    fun type(label: String, value: String) {
        waitFor(label)
        compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(value)
    }

    /**
     * The next activity the app starts with [action], or when null any but the notification
     * permission request (an Intent to the dialler, a browser, a viewer…); others are passed over.
     */
    fun started(action: String? = null, timeout: Long = 60_000): Intent {
        var found: Intent? = null
        compose.waitUntil(timeout) {
            compose.waitForIdle()   // lets the main thread run what the app's coroutines posted
            while (found == null) {
                val next = shadowOf(app).nextStartedActivity ?: break
                if (next.action == action ||
                    action == null && next.action != "android.content.pm.action.REQUEST_PERMISSIONS") found = next
            }
            found != null
        }
        return found!!
    }

    /** Starts the app and signs in through the sign-in screen. */
    fun signIn(email: String = JANE, password: String = JANE_PASSWORD, stay: Boolean = true) {
        launch()
        waitFor("Welcome back")
        type("Email", email)
        type("Password", password)
        if (!stay) compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.onNodeWithText("Sign in").performScrollTo().performClick()
    }

    companion object {
        const val JANE = "jane.citizen@example.com"
        const val JANE_PASSWORD = "sunny-roof-2024"
        const val SAM = "sam.newhome@example.com"
        const val SAM_PASSWORD = "new-home-2024"
        const val STAFF = "riley.ops@portal.example"
        const val STAFF_PASSWORD = "fleet-watch-2024"

        /** Calls a static test hook of the stand-in (portal.Portal) in the JVM's own class loader. */
        fun portal(name: String, vararg args: String): Any? =
            ClassLoader.getSystemClassLoader().loadClass("portal.Portal")
                .getMethod(name, *Array(args.size) { String::class.java })
                .invoke(null, *args)
    }
}
