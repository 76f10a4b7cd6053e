/*
 * The app's start command (README, "Start the app"); not a test. There is no Android device here, so
 * Robolectric hosts the app: this starts the portal stand-in, opens MainActivity, signs in when
 * -Demail and -Dpassword are given, waits for the screen to settle and writes what it shows:
 * target/launcher/screen.txt (its texts, top to bottom) and target/launcher/screen.png. Run by
 *     mvn -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false [-Demail=… -Dpassword=…]
 * Its name matches none of surefire's test patterns, so the normal test run leaves it out.
 */
package au.com.dalvevel.watch

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class Launcher : AppTest() {
    @Test
    fun start() {
        val email = System.getProperty("email").orEmpty()
        if (email.isBlank()) {
            launch()
            waitFor("Welcome back")
        } else {
            signIn(email, System.getProperty("password").orEmpty())
        }
        compose.waitUntil(90_000) { settled() }
        // The update check runs beside the rest; give its card a moment to arrive.
        runCatching { compose.waitUntil(5_000) { model().appUpdate != null } }
        compose.waitForIdle()

        val out = File("target/launcher").apply { mkdirs() }
        val lines = compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { texts(it) }
        File(out, "screen.txt").writeText(lines.joinToString("\n", postfix = "\n"))
        // The window drawn into a bitmap (Robolectric's native graphics draw it for real).
        scenario!!.onActivity { a ->
            val view = a.window.decorView
            val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(shot))
            File(out, "screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Solpac Watch is showing:\n" + lines.joinToString("\n") { "  $it" })
        println("Written: ${File(out, "screen.txt").absolutePath}, ${File(out, "screen.png").absolutePath}")
    }

    /** Signed out with the sign-in answered, or signed in with the open system's page and energy in. */
    private fun settled(): Boolean {
        val m = model()
        if (m.booting || m.busy || m.refreshing) return false
        if (m.me == null || m.key.isBlank()) return true
        return (m.page != null || m.pageError != null) && (m.energy != null || m.energyError != null)
    }

    /** Every text a node and its children show, in order; a password field's text is masked. */
    private fun texts(node: SemanticsNode): List<String> {
        val c = node.config
        val own = c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(c.getOrNull(SemanticsProperties.EditableText)?.text?.let {
                if (c.contains(SemanticsProperties.Password)) "•".repeat(it.length) else it
            })
        return own.filter { it.isNotBlank() } + node.children.flatMap { texts(it) }
    }
}
