/*
 * Shows the monitoring portal in an embedded WebView inside Compose, with a thin progress bar
 * above it. Three pieces of remembered state (load progress, the WebView reference and a pending
 * file-chooser callback) are shared between the composable body and the WebView callbacks built
 * once in the AndroidView factory. Load progress flows from the chrome client into state, which
 * shows or hides the bar. Each finished page gets a script run on it, off-portal links are handed
 * to openLink, file inputs go through the activity result launcher, and downloads go to
 * DownloadManager. The back handler reads the WebView through the held reference.
 */
package au.com.dalvevel.watch.ui

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import au.com.dalvevel.watch.WatchModel

@Composable
fun MonitoringScreen(model: WatchModel) {
    // Holds a fraction from 0 to 1, written by onProgressChanged. Each write recomposes this
    // function, so the bar and the BackHandler's enabled check are evaluated again during every
    // page load.
    var progress by remember { mutableFloatStateOf(0f) }
    // Set once in the factory. Canceling back handling and calling goBack both read it, and both
    // do nothing while it is still null.
    val webViewHolder = remember { mutableStateOf<WebView?>(null) }
    // File-input bridge: an <input type=file> fires onShowFileChooser; we
    // park the ValueCallback, launch the system picker, and hand its result
    // back (or an empty array) when it returns. One pending chooser at a time.
    val pendingFileChooser = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    // GetContent returns at most one Uri. A null result means the picker was dismissed, so an
    // empty array is passed back and the page sees no file chosen.
    val fileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        pendingFileChooser.value?.onReceiveValue(if (uri != null) arrayOf(uri) else emptyArray())
        // Cleared so that a later chooser request never answers a callback that has already been
        // resolved.
        pendingFileChooser.value = null
    }
    // Back navigates within the WebView's history first; at the root, the
    // disabled state lets system back fall through to leaving the screen.
    BackHandler(enabled = webViewHolder.value?.canGoBack() == true) {
        webViewHolder.value?.goBack()
    }
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        // The bar shows only while a load is under way. For example, 45 becomes 0.45 and is shown,
        // while 0 before any load and 1.0 at completion both hide it.
        if (progress in 0.01f..0.99f) {
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxWidth(),
                color = gold,
            )
        }
        // The factory runs once when this view enters composition, so settings, clients and the
        // first load are applied a single time and not on each recomposition.
        AndroidView(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            factory = { ctx ->
                // Push the API's cookies into the WebView's store before it loads.
                model.api.publishCookies()
                CookieManager.getInstance().setAcceptCookie(true)
                WebView(ctx).also { wv ->
                    webViewHolder.value = wv
                    // Lets cookies from frames served by other hosts be stored and sent along with
                    // the first-party session.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true)
                    // JavaScript must be on for the injected chart script, and DOM storage gives
                    // page scripts localStorage and sessionStorage.
                    wv.settings.javaScriptEnabled = true
                    wv.settings.domStorageEnabled = true
                    wv.settings.loadsImagesAutomatically = true
                    // With overview mode off, the page's viewport meta tag is honoured and the
                    // page is not zoomed out to fit its full width.
                    wv.settings.useWideViewPort = true
                    wv.settings.loadWithOverviewMode = false
                    wv.settings.builtInZoomControls = false
                    wv.settings.displayZoomControls = false
                    // With multiple windows disabled, window.open and target=_blank links load in
                    // this same WebView instead of creating a new one.
                    wv.settings.javaScriptCanOpenWindowsAutomatically = true
                    wv.settings.setSupportMultipleWindows(false)
                    wv.webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView, url: String) {
                            // This can run more than once for a page. The script's __swTrack and
                            // __swScan markers stop a repeat run from adding a second style tag,
                            // second listeners or a second timer.
                            view.evaluateJavascript(CHART_TOUCH_JS, null)
                        }

                        // Only the portal's own hosts load inside the WebView;
                        // anything else opens externally.
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                            // URLs without a host, such as data: or mailto:, give an empty host
                            // here, match none of the checks below and are sent out of the app.
                            val host = request.url.host.orEmpty()
                            // The host must match exactly or end with a dot plus the domain. So
                            // "a.vendor-site.example" stays inside, while "xvendor-site.example"
                            // does not.
                            val inside = host == "portal.example" || host.endsWith(".portal.example") ||
                                host == "vendor-site.example" || host.endsWith(".vendor-site.example")
                            // Returning false lets the WebView load the URL itself.
                            if (inside) return false
                            // Returning true marks the navigation as handled, so the current page
                            // stays displayed.
                            openLink(ctx, request.url.toString())
                            return true
                        }
                    }
                    wv.webChromeClient = object : WebChromeClient() {
                        override fun onProgressChanged(view: WebView?, newProgress: Int) {
                            // For example, 45 becomes 0.45.
                            progress = newProgress / 100f
                        }

                        override fun onShowFileChooser(
                            webView: WebView?,
                            callback: ValueCallback<Array<Uri>>?,
                            params: FileChooserParams?,
                        ): Boolean {
                            // An earlier callback that is still pending is answered with null,
                            // which closes that request before the new callback takes its place.
                            pendingFileChooser.value?.onReceiveValue(null); pendingFileChooser.value = callback
                            // Returning true commits to answering the callback later. The page's
                            // accept types in params are not used, because the picker always asks
                            // for any type.
                            fileLauncher.launch("*/*"); return true
                        }
                    }
                    // Downloads don't open in the WebView; hand them to
                    // DownloadManager carrying the WebView's cookies for the URL.
                    wv.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
                        val name = URLUtil.guessFileName(url, contentDisposition, mimetype)
                        // A download refused on the way (a URL that isn't http or https, no shared
                        // storage, enqueue itself) leaves its message in the banner, shown red.
                        runCatching {
                            // Sends the header with an empty value when the store holds no cookie for
                            // this URL.
                            val request = DownloadManager.Request(Uri.parse(url))
                                .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url).orEmpty())
                                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
                                .setMimeType(mimetype)
                            // The file is saved under the name guessed from the URL,
                            // Content-Disposition and MIME type, inside the public Downloads
                            // directory.
                            val dm = ctx.getSystemService(DownloadManager::class.java)
                            dm.enqueue(request)
                        }.onFailure { model.actionOk = false; model.banner = "That download didn’t start." }
                    }
                    // The first load happens after the cookies were published above, so the home
                    // page request carries them. Later navigation stays inside the WebView.
                    wv.loadUrl(model.api.homeUrl())
                }
            },
            // Leaving the tab destroys the WebView with its page and timers; coming back builds
            // a new one through the factory.
            onRelease = { it.destroy() },
        )
    }
}

// Injected after each page load, into the page and its reachable iframes, and re-run
// every 800 ms. It forces the energy-visual cards (.ev, .ev-duo, .ev-split, .ev-sk-svg)
// into a single full-width column with inline !important styles, moves the flow panel
// right after the chart card, lets vertical pans through on the charts, hides .ev-sel,
// and swallows the pointerup of a drag (> 8px) that started on a chart so it isn't
// taken as a tap; a plain tap still propagates.
private const val CHART_TOUCH_JS = """
(function(){
  function arm(doc){
    if (!doc || doc.__swTrack) return;
    try { doc.__swTrack = 1; } catch (err) { return; }
    var st = doc.createElement('style');
    st.textContent = '.ev{container-type:normal!important;} .ev-svg,.ev-chart{touch-action:pan-y!important;} .ev-sel{display:none!important;visibility:hidden!important;} .ev-duo{display:grid!important;grid-template-columns:minmax(0,1fr)!important;width:100%!important;} .ev-duo .ev-chart-card{width:100%!important;} .ev-duo .ev-split{position:static!important;width:100%!important;max-width:none!important;display:grid!important;} .ev-sk-svg{display:block!important;width:100%!important;height:auto!important;min-height:260px!important;}';
    (doc.head || doc.documentElement).appendChild(st);
    var down = null;
    doc.addEventListener('pointerdown', function(e){
      var svg = e.target.closest && e.target.closest('.ev-svg');
      if (!svg) { down = null; return; }
      down = {x: e.clientX, y: e.clientY, svg: svg};
    }, true);
    doc.addEventListener('pointerup', function(e){
      if (!down) return;
      var moved = Math.abs(e.clientX - down.x) + Math.abs(e.clientY - down.y) > 8;
      down = null;
      if (!moved) return;
      e.stopImmediatePropagation();
      e.preventDefault();
    }, true);
    doc.addEventListener('pointercancel', function(){ down = null; }, true);
  }
  function place(doc){
    var roots, duos, svgs, i;
    try { roots = doc.querySelectorAll('.ev'); } catch (err) { return; }
    for (i = 0; i < roots.length; i++) roots[i].style.setProperty('container-type', 'normal', 'important');
    try { duos = doc.querySelectorAll('.ev-duo'); } catch (err) { return; }
    for (i = 0; i < duos.length; i++) {
      var chart = duos[i].querySelector('.ev-chart-card');
      var flow = duos[i].querySelector('.ev-split');
      duos[i].style.setProperty('display', 'grid', 'important');
      duos[i].style.setProperty('grid-template-columns', 'minmax(0, 1fr)', 'important');
      duos[i].style.setProperty('width', '100%', 'important');
      if (chart && flow && chart.nextElementSibling !== flow) chart.insertAdjacentElement('afterend', flow);
      if (flow) {
        flow.style.setProperty('position', 'static', 'important');
        flow.style.setProperty('width', '100%', 'important');
        flow.style.setProperty('display', 'grid', 'important');
      }
    }
    try { svgs = doc.querySelectorAll('.ev-sk-svg'); } catch (err) { return; }
    for (i = 0; i < svgs.length; i++) {
      svgs[i].style.setProperty('display', 'block', 'important');
      svgs[i].style.setProperty('width', '100%', 'important');
      svgs[i].style.setProperty('height', 'auto', 'important');
      svgs[i].style.setProperty('min-height', '260px', 'important');
    }
  }
  function scan(win){
    try { arm(win.document); place(win.document); } catch (err) { return; }
    var frames;
    try { frames = win.document.querySelectorAll('iframe'); } catch (err) { return; }
    for (var i = 0; i < frames.length; i++) {
      try { if (frames[i].contentWindow) scan(frames[i].contentWindow); } catch (err) {}
    }
  }
  scan(window);
  if (!window.__swScan) window.__swScan = setInterval(function(){ scan(window); }, 800);
})();
"""
