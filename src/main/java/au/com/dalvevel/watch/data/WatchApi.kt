/*
 * Sends the monitoring website's JSON requests over one OkHttp client. Its network interceptor,
 * the private cookie store, attaches session cookies to portal requests, captures the cookies that
 * come back, and mirrors them to and from the WebView. Reads go through get, which adds preview=1
 * for staff-only sessions, and writes go through postTo. Both end in call, which turns blank,
 * non-JSON, 401, auth-error or not-ok replies into ApiException. Sign-in posts a form without
 * following redirects, then uses the session cookie now held to choose between the customer
 * account and one built from the staff plant list.
 */
package au.com.dalvevel.watch.data

import java.util.concurrent.TimeUnit
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Network client for the monitoring website.
 *
 * It keeps its own cookie store, shared with the WebView, and saves the
 * cookies only while "stay signed in" is on. Sign-out wipes them.
 */
class WatchApi(private val session: SessionStore) {

    /**
     * Created once per WatchApi, this holds the only in-memory copy of the session. Every request
     * through http shares it, including the non-redirecting copy used by login.
     */
    private val cookies = RawCookieStore(session)

    /**
     * The built-in jar is disabled because the interceptor does all cookie handling. As a network
     * interceptor it runs for each redirect hop, so cookies set on intermediate 3xx answers are
     * still captured.
     */
    val http: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(CookieJar.NO_COOKIES)
        .addNetworkInterceptor(cookies)
        .connectTimeout(25, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /** True when a session cookie is held. */
    fun hasSession(): Boolean = cookies.hasCustomer() || cookies.hasStaff()

    /** Where to land from a saved session. A customer goes to their own system. */
    fun homeUrl(): String =
        if (cookies.hasCustomer() && !cookies.hasStaff()) {
            "${WatchUrls.BASE}/my-solar"
        } else {
            "${WatchUrls.BASE}/staff/monitoring"
        }

    /** Hand the stored session to the web view so its next load is signed in. */
    fun publishCookies() = cookies.publishToWeb()

    /** Forget the session. */
    fun clearSession() = cookies.clear()

    // --- Automatic updates ------------------------------------------------

    /**
     * Ask the website whether a newer build exists. Returns null when there is
     * no offer or the check fails.
     */
    fun fetchAppOffer(): AppOffer? {
        val request = Request.Builder()
            .url("${WatchUrls.BASE}/api/app-update.php")
            .header("Accept", "application/json")
            .header("Cache-Control", "no-cache")
            .get()
            .build()
        return try {
            // Returning null from inside use still closes the response first.
            http.newCall(request).execute().use { res ->
                if (!res.isSuccessful) return null
                // A missing body reaches parseAppOffer as empty text, together with the site
                // origin.
                parseAppOffer(res.body?.string().orEmpty(), WatchUrls.BASE)
            }
        } catch (_: Exception) {
            // Network and parse failures also give null, so callers cannot tell a failed check
            // from having no offer.
            null
        }
    }

    /**
     * Stream the installer to [dest]. Returns null on success, or the reason
     * it failed. Only https links are accepted.
     */
    fun downloadApk(url: String, dest: java.io.File): String? {
        if (!url.startsWith("https://")) return "That update link is not secure."
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/vnd.android.package-archive,*/*")
            .get()
            .build()
        return try {
            http.newCall(request).execute().use { res ->
                val type = res.header("Content-Type").orEmpty()
                // An HTML or JSON content type is treated like an error status. That way a page
                // served in place of the installer is never written, and any earlier file at dest
                // is removed.
                if (!res.isSuccessful ||
                    type.contains("text/html") || type.contains("json")) {
                    dest.delete()
                    return "The update file was not on the server."
                }
                dest.parentFile?.mkdirs()
                val body = res.body ?: return "The update file was empty."
                body.byteStream().use { input ->
                    java.io.FileOutputStream(dest).use { out ->
                        val buffer = ByteArray(8192)
                        // Bytes are counted as they arrive, so the cap holds without trusting
                        // Content-Length. The read that pushes total past 83,886,080 stops the
                        // copy before that chunk is written.
                        var total = 0L
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            total += n
                            if (total > MAX_APK_BYTES) {
                                dest.delete()
                                // Returning here leaves both use blocks, which close the input and
                                // output streams.
                                return "That update is too large."
                            }
                            out.write(buffer, 0, n)
                        }
                    }
                }
                // A finished file under 10,000 bytes is rejected, so a short body with an
                // unexpected content type is not kept.
                if (dest.length() < 10_000L) {
                    dest.delete()
                    return "The update file was empty."
                }
                null
            }
        } catch (_: Exception) {
            // Any I/O failure, including a connection dropped mid-stream, removes the partial
            // file.
            dest.delete()
            "The update didn’t download. Try again."
        }
    }

    // --- Sign in ---------------------------------------------------------

    /**
     * Form-encoded sign-in. Redirects are not followed, so the cookies set on
     * the redirect answer reach the cookie store. A 3xx answer, or a session
     * cookie, means the sign-in was accepted.
     */
    fun login(username: String, password: String): JSONObject {
        // The trimmed name is what gets sent, later stored as session.username, and used by
        // staffHome for the display name.
        val who = username.trim()
        val body = FormBody.Builder()
            .add("username", who)
            .add("password", password)
            .add("next", "/staff/monitoring")
            .apply { if (session.staySignedIn) add("keep", "1") }
            .build()

        // No Content-Type is set: OkHttp adds form encoding from the body.
        val request = Request.Builder()
            .url("${WatchUrls.BASE}/api/staff-calc.php")
            .header("Origin", WatchUrls.BASE)
            .header("Referer", "${WatchUrls.BASE}/sign-in")
            .header("Accept", "text/html,application/json")
            .post(body)
            .build()

        // The copy shares the same interceptor, so cookies on the 3xx reply reach the store even
        // though the redirect is not followed.
        val noFollow = http.newBuilder().followRedirects(false).followSslRedirects(false).build()
        noFollow.newCall(request).execute().use { response ->
            val html = response.body?.string().orEmpty()
            // Any 3xx status counts as acceptance, whatever its Location.
            val accepted = response.code in 300..399
            // A non-3xx reply still passes if a session cookie is held after it, including one
            // that was already held before this call.
            if (!accepted && !cookies.hasCustomer() && !cookies.hasStaff()) {
                // Takes the text of the first sw-alert element up to its closing p tag and strips
                // the inner tags. For example, <p class="sw-alert">Bad <b>password</b></p> gives
                // "Bad password".
                val message = Regex("""class="sw-alert"[^>]*>(.*?)</p>""", RegexOption.DOT_MATCHES_ALL)
                    .find(html)?.groupValues?.get(1)
                    ?.replace(Regex("<[^>]+>"), "")?.trim()
                throw ApiException(
                    response.code,
                    message?.takeIf { it.isNotBlank() }
                        ?: "That email, username or password was not recognised.",
                )
            }
        }

        // Who did we land on? It decides which surface this app shows.
        try {
            // The customer cookie takes priority, so with both cookies held the customer account
            // is loaded.
            val data = if (cookies.hasCustomer()) {
                get("/api/my-solar.php?me=1")
            } else {
                staffHome(who)
            }
            // The username is saved only once the follow-up load has succeeded.
            session.username = who
            return data
        } catch (e: ApiException) {
            // We were signed in, but the next request was refused, so the
            // session is dropped.
            val held = cookies.names().joinToString(", ").ifBlank { "none" }
            clearSession()
            if (e.code == 401) {
                throw ApiException(
                    401,
                    "The website signed you in, but the customer page refused the session (cookies: $held).",
                )
            }
            // Other failures are rethrown unchanged, but only after the session has been cleared.
            throw e
        }
    }

    /**
     * The self-service password reset. [step] names the step; a blank [code]
     * or [password] is left out of the request.
     */
    fun reset(step: String, email: String, code: String = "", password: String = ""): JSONObject {
        // Step and email are always sent, and the email is trimmed.
        val body = JSONObject().put("step", step).put("email", email.trim())
        // Spaces are removed from the code, so "123 456" is sent as "123456".
        if (code.isNotBlank()) body.put("code", code.replace(" ", ""))
        if (password.isNotBlank()) body.put("password", password)
        // This goes through call, so a reply without ok true throws.
        return postTo("/api/staff-password-reset.php", body)
    }

    /**
     * Set a password from a staff invite, then load the signed-in account. If
     * that follow-up fails, a successful invite reply is returned instead.
     */
    fun invite(token: String, password: String): JSONObject {
        // Because post goes through call, a refused invite throws here before the account load is
        // tried.
        val data = post(JSONObject().put("action", "invite").put("token", token.trim()).put("password", password))
        return try {
            get("/api/my-solar.php?me=1")
        } catch (e: ApiException) {
            // The invite succeeded even if this follow-up did not.
            if (data.optBoolean("ok")) data else throw e
        }
    }

    // --- Reads -----------------------------------------------------------

    fun me(): JSONObject =
        if (cookies.hasCustomer()) get("/api/my-solar.php?me=1") else staffHome(session.username)

    /**
     * The key is URL-encoded, as are all query values built below.
     */
    fun system(key: String): JSONObject = get("/api/my-solar.php?system=${enc(key)}")

    /**
     * The date parameter is added only when it is not blank.
     */
    fun energy(key: String, range: String, date: String): JSONObject =
        get("/api/my-solar.php?system=${enc(key)}&energy=1&range=${enc(range)}" +
                if (date.isNotBlank()) "&date=${enc(date)}" else "")

    // --- Staff lookups, read-only ---------------------------------------

    fun query(key: String, flag: String, extra: Map<String, String> = emptyMap()): JSONObject {
        // The flag is inserted without encoding and blank extra values are dropped. For example,
        // query("K1", "alerts", mapOf("page" to "2", "q" to "")) gives
        // /api/my-solar.php?system=K1&alerts=1&page=2.
        val sb = StringBuilder("/api/my-solar.php?system=${enc(key)}&$flag=1")
        for ((k, v) in extra) if (v.isNotBlank()) sb.append("&${enc(k)}=${enc(v)}")
        return get(sb.toString())
    }

    /** One month's generation, day by day, for the history screen. [month] runs 1-12. */
    fun fetchHistory(key: String, month: Int, year: Int): JSONObject =
        query(key, "history", mapOf("month" to month.toString(), "year" to year.toString()))

    /** The site's performance figures (ratio, availability, yield, per inverter). */
    fun fetchMySolar(key: String): JSONObject = query(key, "performance")

    /** Post an action to the customer API. */
    fun post(body: JSONObject): JSONObject = postTo("/api/my-solar.php", body)

    /**
     * Fetch a file (a PDF) and write it to [dest]. It throws when the server
     * answers with an error, JSON or HTML instead of the file.
     */
    fun download(path: String, dest: java.io.File) {
        // The path goes through withPreview, so a staff-only session gets preview=1 on downloads
        // too.
        val req = Request.Builder()
            .url(WatchUrls.abs(withPreview(path)))
            .header("Accept", "application/pdf,application/json")
            .build()
        http.newCall(req).execute().use { res ->
            val type = res.header("Content-Type") ?: ""
            // An error page or JSON reply is read for a "message" field to show instead of the
            // file.
            if (!res.isSuccessful || type.contains("json") || type.contains("html")) {
                val text = res.body?.string()
                val msg = try {
                    // A body that is not JSON falls back to the generic message.
                    JSONObject(text.orEmpty()).optString("message")
                } catch (_: Exception) {
                    ""
                }
                throw ApiException(res.code, msg.ifBlank { "That file didn’t open." })
            }
            // The file is created only after the status and content-type checks have passed.
            dest.parentFile?.mkdirs()
            res.body!!.byteStream().use { input ->
                dest.outputStream().use { out -> input.copyTo(out) }
            }
        }
    }

    /** Builds the account view for a staff session from the staff plant list. */
    private fun staffHome(who: String): JSONObject {
        // This goes through get, so the list endpoint must itself reply with ok true.
        val list = get("/api/staff-monitor.php?list=1")
        val plants = list.optJSONArray("plants") ?: JSONArray()

        // Map only what the app renders.
        val systems = JSONArray()
        for (i in 0 until plants.length()) {
            // Entries that are not objects, or that have a blank key, are skipped.
            val p = plants.optJSONObject(i) ?: continue
            val key = p.optString("key")
            if (key.isBlank()) continue
            // Status may be plain text or an object. For an object, its text is used, falling back
            // to its kind.
            val status = when (val s = p.opt("status")) {
                is String -> s
                is JSONObject -> s.optString("text").ifBlank { s.optString("kind") }
                else -> ""
            }
            // Missing or null numbers are stored as JSONObject.NULL so the keys stay present, and
            // comm is true only for brand "site". The name falls back from display to customer to
            // name to "System".
            systems.put(
                JSONObject()
                    .put("key", key)
                    .put("name", p.optString("display").ifBlank { p.optString("customer") }
                        .ifBlank { p.optString("name") }.ifBlank { "System" })
                    .put("address", p.optString("address"))
                    .put("kwp", if (p.isNull("kwp")) JSONObject.NULL else p.opt("kwp"))
                    .put("brand", p.optString("brandLabel"))
                    .put("comm", p.optString("brand") == "site")
                    .put("status", status)
                    .put("powerKw", if (p.isNull("powerKw")) JSONObject.NULL else p.opt("powerKw"))
                    .put("todayKwh", if (p.isNull("todayKwh")) JSONObject.NULL else p.opt("todayKwh"))
                    .put("alerts", p.optJSONArray("alerts")?.length() ?: 0),
            )
        }
        // The name comes from the part of the email before "@", so "jane.doe@x" becomes "jane doe"
        // and then "Jane doe".
        var nm = who.substringBefore("@").replace('.', ' ')
        if (nm.isNotEmpty()) nm = nm.substring(0, 1).uppercase() + nm.substring(1)
        return JSONObject()
            .put("ok", true)
            .put("name", nm)
            .put("email", who)
            .put("systems", systems)
            .put("staff", true)
    }

    /** A staff-only session reads the customer API with preview=1 added. */
    private fun withPreview(path: String): String {
        // Preview is added only to my-solar paths, and only when the staff cookie is held without
        // the customer cookie.
        if (!path.contains("my-solar.php") || cookies.hasCustomer() || !cookies.hasStaff()) {
            return path
        }
        // An existing preview parameter is kept as it stands, whatever its value.
        if (path.contains("preview=")) return path
        // For example, "/api/my-solar.php?system=K1" becomes
        // "/api/my-solar.php?system=K1&preview=1", and a path with no query gets "?preview=1".
        return path + (if (path.contains("?")) "&" else "?") + "preview=1"
    }

    /**
     * Every read passes through withPreview.
     */
    private fun get(path: String): JSONObject =
        call(
            Request.Builder()
                .url(WatchUrls.abs(withPreview(path)))
                .header("Accept", "application/json")
                .get()
                .build(),
        )

    /**
     * Writes are not given the preview parameter.
     */
    private fun postTo(path: String, body: JSONObject): JSONObject =
        call(
            Request.Builder()
                .url(WatchUrls.abs(path))
                .header("Accept", "application/json")
                .header("Origin", WatchUrls.BASE)
                .header("Referer", "${WatchUrls.BASE}/my-solar")
                .post(body.toString().toRequestBody(JSON))
                .build(),
        )

    /**
     * The checks run in a fixed order: blank body, JSON parse, auth, then ok. Each earlier check
     * decides the message for the cases after it.
     */
    private fun call(req: Request): JSONObject {
        http.newCall(req).execute().use { res ->
            val text = res.body?.string().orEmpty()
            // This is checked before the status, so an empty 401 reply gets this message rather
            // than "Sign in again."
            if (text.isBlank()) {
                throw ApiException(res.code, "The server didn’t answer. Try again in a minute.")
            }

            val data = try {
                JSONObject(text)
            } catch (e: Exception) {
                // A 401 with a non-JSON body still reads as a sign-in problem.
                if (res.code == 401) throw ApiException(401, "Sign in again.")
                throw ApiException(res.code, "The server didn’t answer. Try again in a minute.")
            }

            // An "auth" error reported under any status is raised as 401, so callers handle it
            // like a real 401.
            if (res.code == 401 || data.optString("error") == "auth") {
                throw ApiException(
                    code = 401,
                    message = data.str("message").ifBlank { "Sign in again." },
                )
            }
            // A reply with no ok field counts as failed.
            if (!data.optBoolean("ok")) {
                throw ApiException(res.code, data.str("message").ifBlank { "That didn’t work." })
            }
            return data
        }
    }

    /**
     * This is form encoding, so a space becomes "+".
     */
    private fun enc(s: String): String = java.net.URLEncoder.encode(s, "UTF-8")

    companion object {
        // Used as the content type for postTo bodies.
        private val JSON = "application/json; charset=utf-8".toMediaType()

        /** The largest installer written out. */
        private const val MAX_APK_BYTES = 80L * 1024 * 1024
    }

    /**
     * Keeps cookies as raw name/value pairs, taken from the Set-Cookie headers
     * of the portal and sent on every request to the portal's host.
     */
    private class RawCookieStore(private val session: SessionStore) : Interceptor {

        /**
         * Insertion order is kept, so the Cookie header and the saved text list cookies in the
         * order they were first set, and replacing a value keeps its place. Every access locks on
         * this map.
         */
        private val pairs = LinkedHashMap<String, String>() // name -> value

        /**
         * Requests to this host or its subdomains get cookies.
         */
        private val portalHost = "portal.example"

        /**
         * For example, api.portal.example matches, but a host that only ends in the same letters
         * without the dot does not.
         */
        private fun isPortal(url: HttpUrl): Boolean =
            url.host == portalHost || url.host.endsWith(".$portalHost")

        // The WebView's own cookie store. Anything it has that this store
        // does not is folded in.
        private val web: android.webkit.CookieManager? = runCatching {
            // Any failure getting the manager leaves web null, and the store then works without
            // WebView syncing.
            android.webkit.CookieManager.getInstance().apply { setAcceptCookie(true) }
        }.getOrNull()

        /**
         * The saved text holds one name=value per line. Lines starting with "[" are skipped.
         */
        init {
            // A saved session is only used if "stay signed in" is still on.
            if (session.staySignedIn) {
                session.cookieHeader.split("\n").forEach { line ->
                    val name = line.substringBefore("=", "")
                    // Only the first "=" splits the line, so "a=b=c" gives name a and value "b=c".
                    val value = line.substringAfter("=", "")
                    if (name.isNotBlank() && value.isNotBlank() && !line.startsWith("[")) {
                        pairs[name] = value
                    }
                }
            }
        }

        /**
         * These check only whether the named cookie is present, not its value.
         */
        fun hasCustomer(): Boolean = synchronized(pairs) { pairs.containsKey("solpac_cust") }
        fun hasStaff(): Boolean = synchronized(pairs) { pairs.containsKey("solpac_staff") }
        fun names(): List<String> = synchronized(pairs) { pairs.keys.toList() }

        /**
         * Memory, the saved header and the session store are all cleared before the WebView.
         */
        fun clear() {
            synchronized(pairs) { pairs.clear() }
            session.cookieHeader = ""
            session.clear()
            // Wipe the WebView too, or the next native call walks straight back
            // into the session that sign-out just ended.
            runCatching {
                // Passing null means no completion callback is used.
                web?.removeAllCookies(null)
                web?.flush()
            }
        }

        /** Hand the stored session to the WebView, so pages loaded there are signed in. */
        fun publishToWeb() {
            // Entries are copied under the lock, and the WebView is written outside it.
            val cookies = synchronized(pairs) { pairs.entries.map { "${it.key}=${it.value}" } }
            val manager = web ?: return
            for (line in cookies) {
                // No expiry is given, so in the WebView these are session cookies, sent only over
                // https with Path=/.
                manager.setCookie(WatchUrls.BASE, "$line; Path=/; Secure")
            }
            manager.flush()
        }

        override fun intercept(chain: Interceptor.Chain): Response {
            // Requests to other hosts get no cookies, and any cookies they return are not kept.
            if (!isPortal(chain.request().url)) return chain.proceed(chain.request())
            val url = chain.request().url.toString()

            // Fold in anything the WebView has acquired that we do not.
            // Existing values win.
            runCatching { web?.getCookie(url) }.getOrNull()?.let { raw ->
                raw.split(";").forEach { piece ->
                    val n = piece.substringBefore("=", "").trim()
                    // The WebView cookie string is split on ";", and blank names or values are
                    // dropped.
                    val v = piece.substringAfter("=", "").trim()
                    if (n.isNotBlank() && v.isNotBlank()) synchronized(pairs) { pairs.putIfAbsent(n, v) }
                }
            }

            // The header is built from the merged map, after any WebView cookies have been folded
            // in.
            val header = synchronized(pairs) { pairs.entries.joinToString("; ") { "${it.key}=${it.value}" } }
            // When no cookies are held, no Cookie header is sent at all.
            val request = if (header.isBlank()) chain.request()
            else chain.request().newBuilder().header("Cookie", header).build()

            val response = chain.proceed(request)

            // Keep what the server sets. An empty value, or Max-Age=0, is a
            // clearance.
            var changed = false
            // Headers are handled in order, so a later one with the same name wins.
            for (raw in response.headers("Set-Cookie")) {
                // Keep the WebView in step, so a server-side clearance empties
                // it too rather than leaving the page signed in.
                runCatching { web?.setCookie(url, raw) }

                // Only the leading name=value is read. Path and Domain are ignored, so cookies are
                // keyed by name alone.
                val pair = raw.substringBefore(";").trim()
                val name = pair.substringBefore("=", "")
                val value = pair.substringAfter("=", "")
                if (name.isBlank()) continue
                // For example, "x=; Path=/" or "x=1; Max-Age=0" removes x.
                val cleared = value.isBlank() ||
                    raw.contains(Regex("(?i)max-age\\s*=\\s*0"))
                synchronized(pairs) {
                    if (cleared) pairs.remove(name) else pairs[name] = value
                    // This is set even when a value is rewritten unchanged, so the session is
                    // re-saved.
                    changed = true
                }
            }
            if (changed) {
                runCatching { web?.flush() }
                // Persist the session for next launch only when it is wanted.
                val stored = synchronized(pairs) {
                    pairs.entries.joinToString("\n") { "${it.key}=${it.value}" }
                }
                // When staySignedIn is off, the saved text becomes empty, wiping any earlier save.
                runCatching { session.cookieHeader = if (session.staySignedIn) stored else "" }
            }
            return response
        }
    }
}
