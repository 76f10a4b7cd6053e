/*
 * The System tab shows the portal's page in a WebView that carries the app's session;
 * links to other hosts open outside the app.
 */
package au.com.dalvevel.watch

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SystemTabTest : AppTest() {
    /**
     * Depth-first search of the view tree, children in index order. It returns the first WebView
     * found, or null when there is none yet, for example before the System tab has built its page.
     */
    private fun webView(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { webView(v.getChildAt(it)) }
        else -> null
    }

    /**
     * A main-frame GET with a user gesture and no headers, the shape of a tapped link, so the
     * client's shouldOverrideUrlLoading can be called directly.
     */
    private fun link(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    @Test
    fun systemTab() {
        signIn()
        waitFor("Figtree Street home")
        // Matched by the Tab role as well as the text, so that only the tab node is clicked.
        compose.onNode(hasText("System") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
            .performClick()
        var wv: WebView? = null
        // Each pass lets Compose settle, then searches the activity's window on the main thread;
        // the wait gives up after 30 seconds.
        compose.waitUntil(30_000) {
            compose.waitForIdle()
            scenario!!.onActivity { wv = webView(it.window.decorView) }
            wv != null
        }
        val web = wv!!
        assertEquals("https://portal.example/my-solar", shadowOf(web).lastLoadedUrl)
        // The WebView's cookies are the app's session: the portal greets Jane with them.
        val cookie = CookieManager.getInstance().getCookie("https://portal.example")
        // The page is fetched outside the WebView, sending only the cookie that CookieManager
        // holds, so the greeting shows that this cookie alone carries the session.
        val page = OkHttpClient().newCall(Request.Builder().url("https://portal.example/my-solar")
            .header("Cookie", cookie).build()).execute().use { it.body!!.string() }
        assertTrue(page.contains("Hello, Jane Citizen"))
        // The portal's own pages stay inside; another host opens outside.
        val client = shadowOf(web).webViewClient
        // False lets the WebView load the link itself; true means the app took the link instead.
        assertFalse(client.shouldOverrideUrlLoading(web, link("https://portal.example/terms")))
        assertTrue(client.shouldOverrideUrlLoading(web, link("https://helio.example/manuals/h5-rs")))
        // The outside link must go out with its URL unchanged.
        assertEquals("https://helio.example/manuals/h5-rs", started().dataString)
    }
}
