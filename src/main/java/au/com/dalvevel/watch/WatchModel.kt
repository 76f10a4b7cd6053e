/*
 * Holds every piece of screen state for the app as Compose observable properties, loaded from a
 * JSON API through `api` and partly persisted in `session`. On creation it restores a saved
 * session and then starts a two-minute silent page refresh and a six-hourly update check. Sign-in,
 * invite acceptance, reload and refresh all pass through chooseKey to settle which system key is
 * open, then fetch that system's page and energy. Network calls run on Dispatchers.IO, and several
 * loaders compare the state they started from with the current state so late replies are dropped.
 * Updates are downloaded to cache, checked for package name and version, and handed to the system
 * installer through a FileProvider URI.
 */
package au.com.dalvevel.watch

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import au.com.dalvevel.watch.data.ApiException
import au.com.dalvevel.watch.data.AppOffer
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Whole-app state. Two loops run: a 2-minute poll while signed in, and an
 * update check every six hours.
 */
class WatchModel(app: Application) : AndroidViewModel(app) {

    /**
     * Both session and api come from casting the Application to WatchApp, so this model must be
     * created with that Application or the cast throws.
     */
    private val session = (app as WatchApp).session
    val api = (app as WatchApp).api

    // --- lifecycle ---
    var booting by mutableStateOf(true)
    /**
     * Set only by reloadAll, when a restored account turns out to be staff.
     */
    var gateNotice by mutableStateOf<String?>(null)   // staff/installer rejection

    // --- data ---
    var me by mutableStateOf<JSONObject?>(null)
    /**
     * An empty key means no system is open, which chooseKey allows only for staff. Each place that
     * settles a key also writes it to session.systemKey, so the choice survives a restart.
     */
    var key by mutableStateOf(session.systemKey)
    var page by mutableStateOf<JSONObject?>(null)
    var pageError by mutableStateOf<String?>(null)
    /**
     * True only while refresh() is fetching.
     */
    var refreshing by mutableStateOf(false)

    // --- nav ---
    var tab by mutableStateOf(Tab.Home)
    /**
     * While this is non-null, the poll skips its refresh, and refresh() reopens the sheet with
     * fresh data.
     */
    var feature by mutableStateOf<String?>(null)      // open feature sheet id

    // --- appearance ---
    var dark by mutableStateOf(session.dark)

    // --- actions ---
    var banner by mutableStateOf<String?>(null)
    /**
     * Shared by login, acceptInvite, resetPassword and act.
     */
    var busy by mutableStateOf(false)
    /**
     * Records whether the last act(), or a System tab download, succeeded.
     */
    var actionOk by mutableStateOf(true)

    // --- app update ---
    var appUpdate by mutableStateOf<AppOffer?>(null)
    var appUpdateBusy by mutableStateOf(false)
    var appUpdateNote by mutableStateOf<String?>(null)

    // --- energy ---
    var energy by mutableStateOf<JSONObject?>(null)
    /**
     * drillEnergy steps down from "week", "month", "year" and "all". Any other value, including
     * "day", is the finest level.
     */
    var energyRange by mutableStateOf("day")
    /**
     * Empty asks the server for its default date. loadEnergy then adopts the date the server
     * returns.
     */
    var energyDate by mutableStateOf("")
    var energyError by mutableStateOf<String?>(null)

    // --- loads + bill + per-feature ---
    var loads by mutableStateOf<JSONObject?>(null)
    var bill by mutableStateOf<JSONObject?>(null)
    var billError by mutableStateOf<String?>(null)
    var featureJson by mutableStateOf<JSONObject?>(null)
    var featureError by mutableStateOf<String?>(null)
    var featureBusy by mutableStateOf(false)

    /**
     * Kept so startPoll can replace an earlier loop and signOutLocal can stop it.
     */
    private var poll: Job? = null
    /**
     * Kept so a newer My energy load can replace one still running.
     */
    private var myEnergyLoad: Job? = null

    /**
     * Restoration runs in a coroutine, so booting stays true until it finishes. The update loop
     * starts at once, whether or not anyone is signed in.
     */
    init {
        viewModelScope.launch {
            if (api.hasSession()) {
                // Any failure while reloading a saved session, including an expired one, drops to
                // the signed-out state instead of crashing.
                runCatching { reloadAll() }.onFailure { signOutLocal() }
            }
            booting = false
            // Started even when nobody is signed in. Each tick checks me before doing anything.
            startPoll()
        }
        startUpdateLoop()
    }

    // ---------------- poll + update loops ----------------

    private fun startPoll() {
        poll?.cancel()
        poll = viewModelScope.launch {
            while (isActive) {
                // The wait comes first, so the first silent refresh happens two minutes after
                // start, not immediately.
                delay(120_000)
                // silent refresh of the open system, skipped while a feature sheet is up
                if (me != null && feature == null) {
                    // Failures are swallowed, and page keeps its previous value.
                    withContext(Dispatchers.IO) { runCatching { page = api.system(key) } }
                }
            }
        }
    }

    private fun startUpdateLoop() {
        viewModelScope.launch {
            while (isActive) {
                // runCatching keeps one failed check from ending the loop. The first check runs
                // immediately, then repeats every 21,600,000 ms.
                runCatching { lookForUpdate() }
                delay(6 * 60 * 60_000L)        // every six hours
            }
        }
    }

    private suspend fun lookForUpdate() {
        // A null offer leaves any offer already shown unchanged.
        val offer = withContext(Dispatchers.IO) { api.fetchAppOffer() } ?: return
        // An offer that is not newer than the installed build clears the prompt.
        if (offer.versionCode <= installedVersionCode()) { appUpdate = null; return }
        // honour "not now" for a day
        if (offer.versionCode == session.updateIgnoredCode &&
            System.currentTimeMillis() - session.updateIgnoredAt < DAY_MS) return
        appUpdate = offer
    }

    fun dismissUpdate() {
        val offer = appUpdate ?: return
        // lookForUpdate hides this exact versionCode for DAY_MS after this moment. A higher
        // versionCode is offered at the next check.
        session.updateIgnoredCode = offer.versionCode
        session.updateIgnoredAt = System.currentTimeMillis()
        appUpdate = null
        appUpdateNote = null
    }

    fun installUpdate(from: Context) {
        val offer = appUpdate ?: return
        // Ignores repeat taps while a download is running.
        if (appUpdateBusy) return
        // Without permission to install packages, the user is sent to this app's install-sources
        // setting and must tap Install again afterwards.
        if (!from.packageManager.canRequestPackageInstalls()) {
            // Installing needs this app's "unknown sources" permission, so open that setting.
            appUpdateNote = "Allow Solpac Watch to install updates, then tap Install again."
            val settings = android.content.Intent(
                android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                android.net.Uri.parse("package:${from.packageName}")
            ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            runCatching { from.startActivity(settings) }
                .onFailure { appUpdateNote = "Couldn't open the install setting." }
            return
        }
        viewModelScope.launch {
            appUpdateBusy = true
            appUpdateNote = null
            // A fixed path, so each download replaces the previous file.
            val apk = File(getApplication<Application>().cacheDir, "updates/SolpacWatch-update.apk")
            val failure = withContext(Dispatchers.IO) {
                // Null on success or a message on failure. verifyApk runs only after a successful
                // download, so a null failure means both steps passed.
                installUpdateProblem(offer, apk)
            }
            appUpdateBusy = false
            // A rejected file is deleted so it cannot be opened later.
            if (failure != null) { apk.delete(); appUpdateNote = failure; return@launch }
            // The authority "<package>.files" has to match a FileProvider registered under that
            // name, or getUriForFile throws.
            val uri = androidx.core.content.FileProvider.getUriForFile(
                from, "${from.packageName}.files", apk
            )
            val view = android.content.Intent(android.content.Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
            runCatching { from.startActivity(view) }
                .onFailure { appUpdateNote = "Couldn't open the installer." }
        }
    }

    /**
     * Checks that a downloaded APK is this app at a newer version.
     * Null means it can go on to the installer.
     */
    internal fun verifyApk(file: File, expected: Long): String? {
        // If the archive cannot be parsed, whether by a null result or an exception, it never
        // reaches the installer.
        val pkg = runCatching {
            getApplication<Application>().packageManager.getPackageArchiveInfo(file.absolutePath, 0)
        }.getOrNull() ?: return "Couldn't check that update. Try again later."   // cannot read it, so it does not go to the installer
        // Rejects any archive whose package name differs from the running app's.
        if (pkg.packageName != getApplication<Application>().packageName)
            return "That is not a Solpac Watch update."
        // longVersionCode exists only from API 28, so older devices read the int versionCode.
        val code = if (android.os.Build.VERSION.SDK_INT >= 28) pkg.longVersionCode else pkg.versionCode.toLong()
        // For example, with expected 42, an archive at 41 is rejected. An archive at 42 is also
        // rejected when 42 is already installed.
        if (code < expected || code <= installedVersionCode()) return "Already up to date."
        return null
    }

    private fun installedVersionCode(): Long {
        // API 33 replaced the int-flags getPackageInfo with the PackageInfoFlags overload.
        val info = if (android.os.Build.VERSION.SDK_INT >= 33)
            getApplication<Application>().packageManager
                .getPackageInfo(getApplication<Application>().packageName, android.content.pm.PackageManager.PackageInfoFlags.of(0))
        else
            @Suppress("DEPRECATION")
            getApplication<Application>().packageManager.getPackageInfo(getApplication<Application>().packageName, 0)
        return if (android.os.Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    }

    /**
     * Persisted so the next launch opens in the same theme.
     */
    fun toggleTheme() { dark = !dark; session.dark = dark }

    // ---------------- auth ----------------

    /** Password sign-in. onDone gets null on success, otherwise the error. */
    fun login(username: String, password: String, stay: Boolean, onDone: (String?) -> Unit) {
        // The preference and the trimmed username are saved before the attempt, so they stick even
        // when sign-in fails.
        session.staySignedIn = stay
        session.username = username.trim()
        viewModelScope.launch {
            busy = true
            // The nested Pair is ((user, page), chosenKey) on the left and the error message on
            // the right. On failure it becomes ((null, null), "") with the message.
            val loaded: Pair<Pair<Pair<JSONObject?, JSONObject?>, String>, String?> = withContext(Dispatchers.IO) {
                try {
                    api.login(username.trim(), password)
                    val user = api.me()
                    // Passing the current key keeps a remembered system when this login still
                    // lists it.
                    val chosen = chooseKey(user, key)
                    // A blank key skips the page fetch, leaving page null.
                    Pair(Pair(Pair(user, if (chosen.isBlank()) null else api.system(chosen)), chosen), null)
                } catch (e: Exception) {
                    Pair(Pair(Pair(null, null), ""), e.message ?: "Couldn't sign in.")
                }
            }
            busy = false
            val error = loaded.second
            val user = loaded.first.first.first
            if (error == null && user != null) {
                me = user
                key = loaded.first.second
                session.systemKey = key
                page = loaded.first.first.second
                // A non-staff login with no systems gets an explanatory notice instead of an empty
                // screen.
                pageError = if (key.isBlank() && me?.optBoolean("staff") != true)
                    "You\u2019re signed in. There\u2019s no system on this login yet. Once it reports to us, it shows up here."
                else null
                // The password is stored only after a successful sign-in.
                session.password = password
                // Each sign-in starts the energy view at the server's default day.
                energyRange = "day"
                energyDate = ""
                loadEnergy()
                (getApplication<Application>() as WatchApp).scheduleAlerts()
                // A new sign-in clears an old gate notice and polls again after a sign-out.
                gateNotice = null; startPoll()
            }
            // Called on both outcomes, after any state has been applied.
            onDone(error)
        }
    }

    /** Last username that signed in, to pre-fill next time. */
    val savedUser: String get() = session.username
    /** Last saved password, to pre-fill sign-in. */
    val savedPassword: String get() = session.password
    /** Whether to check "Stay signed in" by default, as last chosen. */
    val staySignedIn: Boolean get() = session.staySignedIn

    fun acceptInvite(token: String, password: String, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            busy = true
            // acceptInviteLoaded returns a Triple of user, system key and page, which is applied
            // the same way a sign-in result is.
            val result: Pair<Triple<JSONObject?, String, JSONObject?>?, String?> = withContext(Dispatchers.IO) {
                acceptInviteLoaded(token, password)
            }
            busy = false
            val first = result.first
            // On an error or a missing result, no state changes before onDone runs.
            if (result.second != null || first == null) { onDone(result.second); return@launch }
            me = first.first
            key = first.second
            session.systemKey = key
            page = first.third
            pageError = null
            (getApplication<Application>() as WatchApp).scheduleAlerts()
            gateNotice = null; startPoll()
            onDone(null)
        }
    }

    /** One step of the password reset, run from the sign-in screen; onDone gets the resulting message. */
    fun resetPassword(step: String, email: String, code: String, password: String, onDone: (String) -> Unit) {
        viewModelScope.launch {
            busy = true
            // The server's message for the step, or the error prefixed with "!".
            val message = withContext(Dispatchers.IO) { resetPasswordMessage(step, email, code, password) }
            busy = false
            onDone(message)
        }
    }

    fun signOut() {
        viewModelScope.launch {
            // The server sign-out finishes before local state is cleared.
            withContext(Dispatchers.IO) { serverSignOut() }
            signOutLocal()
        }
    }

    private fun signOutLocal() {
        api.clearSession()
        // Resets the signed-in view to its initial state.
        me = null; page = null; energy = null; feature = null; key = ""
        tab = Tab.Home
        // Stops the silent refresh, since no one is signed in.
        poll?.cancel()
    }

    /**
     * Persists an empty key, which chooseKey keeps only for staff, so the fleet list stays up.
     */
    fun showFleet() {
        page = null
        pageError = null
        key = ""
        session.systemKey = ""
        energy = null; energyError = null
        tab = Tab.Home
    }

    fun selectSystem(newKey: String) {
        // Re-selecting the open system does nothing, which avoids a redundant reload.
        if (newKey == key) return
        key = newKey
        session.systemKey = newKey
        // Energy is per-system, so the totals on screen must come from the site
        // you picked, not the one that was open before.
        energyRange = "day"
        energyDate = ""
        energy = null
        loads = null
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            refreshing = true
            // The key and whether me is known are captured before the IO call, so the fetch
            // targets the state at the moment of the tap.
            val target = key
            val haveMe = me != null
            val result: Pair<Triple<JSONObject?, String, JSONObject?>?, String?> = withContext(Dispatchers.IO) {
                try {
                    // me is fetched again only when it is not yet known. Otherwise the cached user
                    // picks the key.
                    val fetchedMe = if (haveMe) null else api.me()
                    val chosen = chooseKey(fetchedMe ?: me!!, target)
                    Pair(Triple(fetchedMe, chosen, if (chosen.isBlank()) null else api.system(chosen)), null)
                } catch (e: Exception) { Pair(null, if ((e as? ApiException)?.code == 401) "auth" else e.message) }
            }
            refreshing = false
            // An exception message of "auth" is treated as a lost session. Any other message
            // becomes pageError. A null message with no result changes nothing.
            when (result.second) {
                "auth" -> signOutLocal()
                null -> result.first?.let { (fetchedMe, chosen, fetchedPage) ->
                    fetchedMe?.let { me = it }
                    key = chosen; session.systemKey = chosen; page = fetchedPage; pageError = null
                }
                else -> pageError = result.second
            }
            // Energy is reloaded even when the page fetch failed, as long as a key is set.
            if (key.isNotBlank()) loadEnergy()
            // An open sheet is refetched with force, so its spinner shows while new data loads.
            feature?.let { openFeature(it, force = true) }
        }
    }

    // ---------------- energy ----------------

    fun loadEnergy() {
        // The key is captured so the reply can be matched against the current state later.
        val k = key
        if (k.isBlank()) return
        viewModelScope.launch {
            val range = energyRange
            val date = energyDate
            val result = withContext(Dispatchers.IO) {
                try { Pair(api.query(k, "energy", mapOf("range" to range, "date" to date)), null) }
                catch (e: Exception) { Pair(null, e.message ?: "Couldn't load energy.") }
            }
            // For example, switching from "day" to "week" while a day request is pending makes the
            // day reply mismatch, so it is dropped.
            if (key != k || energyRange != range || energyDate != date) return@launch  // superseded
            energyError = result.second
            result.first?.let {
                energy = it
                // The first load with a blank date adopts the server's date, which gives
                // shiftedDate a base to step from.
                if (energyDate.isBlank()) energyDate = it.optString("date")
            }
        }
    }

    /**
     * Dates are ISO strings, so comparing them as strings matches calendar order. Stepping back is
     * allowed whenever a target exists. Stepping forward stops at the server's "today", unless
     * today is missing.
     */
    fun canShift(dir: Int): Boolean {
        val target = shiftedDate(dir) ?: return false
        val today = energy?.optString("today") ?: ""
        return dir <= 0 || today.isBlank() || target <= today
    }

    fun shiftEnergy(dir: Int) {
        val target = shiftedDate(dir) ?: return
        if (!canShift(dir)) return
        energyDate = target
        loadEnergy()
    }

    /** The date one step back or forward: the server's prev/next, or else a day from the shown date. */
    private fun shiftedDate(dir: Int): String? {
        // With no energy loaded there is nothing to step from, so shifting is disabled.
        val shown = energy ?: return null
        // The server's prev or next wins, which lets week, month and year views step by their own
        // span.
        val jump = shown.optString(if (dir < 0) "prev" else "next")
        if (jump.isNotBlank()) return jump
        val current = shown.optString("date").ifBlank { shown.optString("today") }
        // An unparseable date returns null, which disables the shift.
        val day = runCatching { LocalDate.parse(current) }.getOrNull() ?: return null
        // dir is added as days, so -1 is the day before the shown date.
        return day.plusDays(dir.toLong()).toString()
    }

    fun chooseRange(range: String) {
        energyRange = range
        energyDate = ""
        // Loads are per date, so a cached set would no longer match the new window.
        loads = null            // stale once the window moves
        loadEnergy()
    }

    /** Tapping a date drills into a finer range at that date. */
    fun drillEnergy(date: String) {
        // Week and month open the tapped day. Year opens that month, padding "yyyy-MM" with "-01".
        // All opens that year, padding "yyyy" with "-01-01". Any other range ignores the tap.
        when (energyRange) {
            "week" -> { energyRange = "day"; energyDate = date }
            "month" -> { energyRange = "day"; energyDate = date }
            "year" -> { energyRange = "month"; energyDate = if (date.length == 7) "$date-01" else date }
            "all" -> { energyRange = "year"; energyDate = if (date.length == 4) "$date-01-01" else date }
            else -> return
        }
        loadEnergy()
    }

    fun loadLoads(date: String) {
        viewModelScope.launch {
            // Errors are wrapped as {"ok": false, "error": …}, the same shape the screen reads
            // from a successful reply.
            loads = withContext(Dispatchers.IO) {
                try { api.query(key, "loads", mapOf("date" to date)) }
                catch (e: Exception) { JSONObject().put("ok", false).put("error", e.message ?: "") }
            }
        }
    }

    fun loadBill() {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                try { Pair(api.query(key, "bill"), null) }
                catch (e: Exception) { Pair(null, e.message ?: "Couldn't load the bill.") }
            }
            // Both fields are set together, so a failure clears the old bill and a success clears
            // the old error.
            bill = result.first
            billError = result.second
        }
    }

    /** Fetch and open a read-only file. onMsg gets "Opened." or the error prefixed with "!". */
    fun downloadFile(context: Context, path: String, name: String, onMsg: (String?) -> Unit) {
        viewModelScope.launch { downloadFileBody(context, path, name, onMsg) }
    }

    // ---------------- feature sheets ----------------

    /**
     * Runs a read for a screen that loads its own data, off the main thread. A failure comes back
     * in the Result.
     */
    suspend fun <T> load(block: suspend WatchModel.() -> T): Result<T> =
        withContext(Dispatchers.IO) { runCatching { block() } }

    fun openFeature(id: String, force: Boolean = false) {
        // feature is set before the fetch so a reply for a sheet that has since closed or changed
        // can be recognised.
        feature = id
        // The spinner shows when there is no data yet or a reload is forced. Otherwise the
        // existing content stays up while fetching.
        featureBusy = featureJson == null || force
        featureError = null
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { fetchFeature(id) }
            // The reply is dropped if the sheet was closed or switched meanwhile.
            if (feature != id) return@launch
            featureJson = result.first
            featureError = result.second
            featureBusy = false
        }
    }

    fun loadMyEnergy(range: String, date: String) {
        // Only the newest load keeps running, so a late reply for another range or date can't
        // replace the one asked for last.
        myEnergyLoad?.cancel()
        myEnergyLoad = viewModelScope.launch {
            featureBusy = true
            val result = withContext(Dispatchers.IO) {
                try { Pair(api.query(key, "myenergy", mapOf("range" to range, "date" to date)), null) }
                catch (e: Exception) { Pair(null, e.message ?: "That didn’t load.") }
            }
            featureJson = result.first
            featureError = result.second
            featureBusy = false
        }
    }

    /**
     * Clearing featureJson makes the next openFeature show its spinner.
     */
    fun closeFeature() { feature = null; featureJson = null; featureError = null }

    // ---------------- actions ----------------

    /**
     * Runs an action, then reloads the part of the screen named by reload.
     * onDone gets the server's message, or the error.
     */
    fun act(body: JSONObject, reload: String? = null, onDone: (String?) -> Unit = {}) {
        viewModelScope.launch {
            busy = true
            // actResult tags the body with the open system's key.
            val result = withContext(Dispatchers.IO) { actResult(body) }
            busy = false
            val resp = result.first
            val err = result.second
            // Lets the UI style banner by the outcome of the last action.
            actionOk = err == null
            if (err == null) {
                val action = body.optString("action")
                // A "password" action updates the stored password only here, after success, so a
                // failed change keeps the old one.
                if (action == "password") {
                    // saved on success only, so a wrong entry does not overwrite
                    session.password = body.optString("password")
                }
                val msg = resp?.optString("message")
                // A blank server message clears banner instead of showing an empty one.
                banner = if (msg.isNullOrBlank()) null else msg
                when (reload) {
                    "energy" -> loadEnergy()
                    "loads" -> resp?.objOrNull("result")?.let {
                        loads = JSONObject().put("ok", true).put("result", it)
                    } ?: loadLoads(energyDate)
                    "bill" -> resp?.objOrNull("result")?.let {
                        bill = JSONObject().put("ok", true).put("result", it)
                    } ?: loadBill()
                    "feature" -> {
                        resp?.objOrNull("result")?.let {
                            featureJson = JSONObject().put("ok", true).put("result", it)
                        }
                        // The open sheet, if any, is refetched only when the response lacked a
                        // result object. Otherwise it just refreshes in the background.
                        feature?.let { open -> openFeature(open, force = resp == null || !resp.has("result")) }
                    }
                    "page" -> refresh()
                }
            } else banner = err
            // On success this passes the server's message, which may be empty. On failure it
            // passes the error.
            onDone(if (err == null) resp?.optString("message") else err)
        }
    }

    // ---------------- login + system resolution ----------------

    private suspend fun reloadAll() {
        // Failures propagate to init, which signs out locally.
        val me = withContext(Dispatchers.IO) { api.me() }
        // Staff accounts are refused on restore, and gateNotice explains why.
        if (me.optBoolean("staff")) {
            signOutLocal()
            gateNotice = "Solpac Watch is for customers. Installers use Solpac Fleet."
            return
        }
        val resolved = chooseKey(me, key)
        this.me = me
        key = resolved
        session.systemKey = resolved
        if (resolved.isBlank()) {
            page = null
            pageError = if (!me.optBoolean("staff"))
                "You\u2019re signed in. There\u2019s no system on this login yet. Once it reports to us, it shows up here."
            else null
            return
        }
        // Fetched only once a non-blank key is settled.
        page = withContext(Dispatchers.IO) { api.system(resolved) }
        pageError = null
    }

    /**
     * Keep the remembered site while that login still has access to it,
     * falling back to the first listed one when it is gone.
     * Empty is valid for staff, meaning the fleet list.
     */
    internal fun chooseKey(me: JSONObject, current: String): String {
        // Collects the non-blank "key" of each listed system. For example, with keys ["a", "b"],
        // current "b" stays "b", current "c" falls back to "a", and an empty list gives "".
        val systems = me.optJSONArray("systems")
        val keys = ArrayList<String>()
        systems?.let { arr ->
            for (i in 0 until arr.length()) {
                arr.optJSONObject(i)?.optString("key").orEmpty()
                    .takeIf { it.isNotBlank() }?.let(keys::add)
            }
        }
        // A blank current key for staff stays blank, meaning the fleet list.
        if (current.isBlank() && me.optBoolean("staff")) return ""
        return if (current in keys) current else keys.firstOrNull() ?: ""
    }

    /** Data for one feature sheet, or the error to show. */
    internal fun fetchFeature(id: String): Pair<JSONObject?, String?> =
        try {
            // An unknown id yields null data with no error.
            val data: JSONObject? = when (id) {
                "bill" -> api.query(key, "bill")
                "trends" -> api.query(key, "trend")
                "night" -> api.query(key, "night")
                "commercial" -> api.query(key, "comm")
                "tariff" -> api.query(key, "tariff")
                "insights" -> api.query(key, "insights")
                "offgrid" -> api.query(key, "offgrid")
                "loads" -> api.query(key, "loads", mapOf("date" to energyDate))
                "myenergy" -> api.query(key, "myenergy", mapOf("range" to "day"))
                "performance" -> api.fetchMySolar(key)
                else -> null
            }
            Pair(data, null)
        } catch (e: Exception) { Pair(null, e.message ?: "That didn’t load.") }

    private companion object {
        /**
         * 86,400,000 ms, one day.
         */
        const val DAY_MS = 24L * 60 * 60 * 1000
    }
}

/**
 * Returns the value under key only when it is a JSONObject, otherwise null.
 */
internal fun JSONObject.objOrNull(key: String): JSONObject? =
    if (has(key) && opt(key) is JSONObject) getJSONObject(key) else null
