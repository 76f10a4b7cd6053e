/*
 * Keeps login session state and small user settings in one preferences store, opened once at
 * construction; open prefers an encrypted store and falls back to a plain private one. Cookies go
 * in through writeCookies as a JSON array and come back through readCookies, while cookieHeader
 * and hasSession read the same key as a plain header. Setters save with apply, and getters return
 * fixed defaults when a key is absent.
 */
package au.com.dalvevel.watch.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import okhttp3.Cookie
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists the session cookies as a JSON array so the full cookie (name, value,
 * domain, path, expiry, secure, httpOnly, hostOnly) round-trips.
 * Also holds small prefs: system key, theme, saved credentials, and the last
 * alert seen.
 */
class SessionStore(context: Context) {
    private val prefs: SharedPreferences = open(context)

    /**
     * Shares the COOKIES key with readCookies and writeCookies; a value starting with '[' after
     * leading whitespace is taken as the JSON form and reads as an empty header.
     */
    var cookieHeader: String
        get() {
            val v = prefs.getString(COOKIES, "") ?: ""
            // a stored JSON cookie array is not a header; only a plain "name=value; …" string is returned
            return if (v.trimStart().startsWith("[")) "" else v
        }
        set(value) = prefs.edit().putString(COOKIES, value).apply()

    /**
     * Returns only stored cookies that are well formed and not yet expired; a missing key or text
     * that is not a JSON array gives an empty list.
     */
    fun readCookies(): List<Cookie> {
        val raw = prefs.getString(COOKIES, null) ?: return emptyList()
        val out = ArrayList<Cookie>()
        val arr = try { JSONArray(raw) } catch (e: Exception) { return emptyList() }
        for (i in 0 until arr.length()) {
            // Entries that are not objects, or that lack name, value or domain, are skipped
            // instead of failing the whole list.
            val o = arr.optJSONObject(i) ?: continue
            val c = try {
                Cookie.Builder().apply {
                    name(o.getString("name"))
                    value(o.getString("value"))
                    // hostOnly chooses between matching only the exact host and also matching its
                    // subdomains.
                    if (o.optBoolean("hostOnly")) hostOnlyDomain(o.getString("domain")) else domain(o.getString("domain"))
                    path(o.optString("path", "/"))
                    // A cookie saved without an expiry counts as never expiring, so it always
                    // passes the check below.
                    expiresAt(o.optLong("expires", Long.MAX_VALUE))
                    if (o.optBoolean("secure")) secure()
                    if (o.optBoolean("httpOnly")) httpOnly()
                }.build()
            } catch (e: Exception) { continue }
            // Checked against the clock at read time, so a cookie whose expiry is 1000 ms in the
            // past is dropped.
            if (c.expiresAt > System.currentTimeMillis()) out.add(c)
        }
        return out
    }

    /**
     * Replaces the whole stored array with the given list, keeping every field readCookies
     * rebuilds, including hostOnly.
     */
    fun writeCookies(cookies: List<Cookie>) {
        val arr = JSONArray()
        for (c in cookies) {
            arr.put(JSONObject().apply {
                put("name", c.name); put("value", c.value); put("domain", c.domain)
                put("path", c.path); put("expires", c.expiresAt)
                put("secure", c.secure); put("httpOnly", c.httpOnly); put("hostOnly", c.hostOnly)
            })
        }
        prefs.edit().putString(COOKIES, arr.toString()).apply()
    }

    /**
     * Removes only the cookies; the system key, credentials and other settings stay.
     */
    fun clear() {
        prefs.edit().remove(COOKIES).apply()
    }

    var systemKey: String
        get() = prefs.getString(KEY, "") ?: ""
        set(value) = prefs.edit().putString(KEY, value).apply()

    var dark: Boolean
        get() = prefs.getBoolean(DARK, true)
        set(value) = prefs.edit().putBoolean(DARK, value).apply()

    var username: String
        get() = prefs.getString(USER, "") ?: ""
        set(value) = prefs.edit().putString(USER, value).apply()

    var password: String
        get() = prefs.getString(PASS, "") ?: ""
        set(value) = prefs.edit().putString(PASS, value).apply()

    var staySignedIn: Boolean
        get() = prefs.getBoolean(STAY, true)
        set(value) = prefs.edit().putBoolean(STAY, value).apply()

    /** last alert seen */
    var lastAlert: String
        get() = prefs.getString(ALERT, "") ?: ""
        set(value) = prefs.edit().putString(ALERT, value).apply()

    /** version code the user chose to skip (0 = none). */
    var updateIgnoredCode: Long
        get() = prefs.getLong(UPDATE_IGNORED, 0L)
        set(value) = prefs.edit().putLong(UPDATE_IGNORED, value).apply()

    /** epoch-millis of the last skip (0 = never). */
    var updateIgnoredAt: Long
        get() = prefs.getLong(UPDATE_IGNORED_AT, 0L)
        set(value) = prefs.edit().putLong(UPDATE_IGNORED_AT, value).apply()

    /**
     * True only when cookieHeader holds a plain header naming one of the two session cookies; a
     * JSON array written by writeCookies reads as an empty header, giving false.
     */
    val hasSession: Boolean
        get() {
            val c = cookieHeader
            return c.contains("solpac_cust=") || c.contains("solpac_staff=")
        }

    private companion object {
        /**
         * AES-256-GCM values in Android Keystore-backed EncryptedSharedPreferences;
         * falls back to a plain store if that cannot be created.
         */
        fun open(context: Context): SharedPreferences {
            return try {
                val masterKey = MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                EncryptedSharedPreferences.create(
                    context,
                    "solpac_watch_session",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
            } catch (e: Exception) {
                // Uses a separate file, so entries written to the encrypted file are not visible
                // after falling back.
                context.getSharedPreferences("solpac_watch_session_plain", Context.MODE_PRIVATE)
            }
        }
        const val COOKIES = "cookies"
        const val KEY = "system"
        const val DARK = "dark"
        const val USER = "user"
        const val PASS = "pass"
        const val STAY = "stay"
        const val ALERT = "alert"
        const val UPDATE_IGNORED = "updateIgnored"
        const val UPDATE_IGNORED_AT = "updateIgnoredAt"
    }
}
