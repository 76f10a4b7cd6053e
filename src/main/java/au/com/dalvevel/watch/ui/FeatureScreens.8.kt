/*
 * Draws the account page from the JSON in model.page and the signed-in profile in model.me. Every
 * button sends a JSONObject with an "action" key through model.act, and the reply text lands in
 * one shared msg line near the top. Email settings are drafts seeded from the server that reset
 * when the server values change. Mobile and password drafts are purely local.
 */
package au.com.dalvevel.watch.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import au.com.dalvevel.watch.WatchModel
import au.com.dalvevel.watch.data.Fmt
import au.com.dalvevel.watch.data.arr
import au.com.dalvevel.watch.data.bool
import au.com.dalvevel.watch.data.dbl
import au.com.dalvevel.watch.data.obj
import au.com.dalvevel.watch.data.objects
import au.com.dalvevel.watch.data.str
import org.json.JSONObject

// Account screen: contact details, text alerts, plan and invoices, password change and sign-out actions.
@Composable
fun AccountScreen(model: WatchModel) {
    val m = model.page
    val context = LocalContext.current

    val e = m?.let { obj(it, "emails") }
    // Keying remember on the server value keeps user edits while the page stays the same. A reload
    // that brings a different "to" replaces the draft with the server value.
    var email by remember(e?.let { str(it, "to") }) { mutableStateOf(e?.let { str(it, "to") } ?: "") }
    var faults by remember(e?.let { bool(it, "faults") }) { mutableStateOf(e?.let { bool(it, "faults") } ?: true) }
    var every by remember(e?.let { str(it, "every") }) { mutableStateOf(e?.let { str(it, "every") } ?: "") }
    // These drafts have no key, so they survive page reloads. They clear only when the screen
    // leaves composition, or through the password reply.
    var current by remember { mutableStateOf("") }
    var next by remember { mutableStateOf("") }
    var mobile by remember { mutableStateOf("") }
    // One message slot for every action, so whichever reply arrives last is the one shown.
    var msg by remember { mutableStateOf<String?>(null) }

    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        TextButton(onClick = { model.closeFeature() }) { Text("Back") }
        SectionTitle("Account")
        Text(model.me?.let { str(it, "name") } ?: "", style = MaterialTheme.typography.titleMedium)
        Muted(model.me?.let { str(it, "email") } ?: "")
        ReleaseNotes()
        msg?.let { Text(it, color = MaterialTheme.colorScheme.onSurface) }
        // The card appears only when an "emails" object exists and its "staffOff" flag is not set.
        if (e != null && !bool(e, "staffOff")) {
            WatchCard {
                EmailField("Send quotes, receipts and logbook emails to", email, { email = it })
                PillToggle("Alert me about alarms", faults, { faults = it }, "On", "Off")
                // The choices come from the server's "everyOptions" array. If that key is missing
                // the list is empty.
                Dropdown("If alarms persist, repeat every", every, e.arrStrings("everyOptions")){ every = it }
                // Sends the current drafts, not the server values, so unsaved edits are what gets
                // stored.
                GoldButton("Save details", onClick = {
                    model.act(JSONObject().put("action", "emails").put("to", email).put("faults", faults).put("every", every)) { msg = it }
                })
            }
        }
        WatchCard {
            SectionTitle("Text alerts")
            Muted("Texts are extra, added to your Brightpanel Monitor invoice. We\u2019ll confirm before they start.")
            OutlinedTextField(
                mobile,
                { mobile = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Mobile number") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true
            )
            GhostButton("Ask about text alerts", onClick = {
                model.act(JSONObject().put("action", "sms-ask").put("mobile", mobile)) { msg = it }
            })
        }
        val plan = m?.let { obj(it, "plan") }
        // With no "plan" object the whole card is skipped. A blank planName falls back to a
        // generic title.
        if (plan != null) WatchCard {
            SectionTitle(str(plan, "planName").ifBlank { "Your plan" })
            dbl(plan, "price")?.let { RowLine("Price", Fmt.money(it, true)) }
            RowLine("Status", str(plan, "status"))
            val nxt = str(plan, "next")
            if (nxt.isNotBlank()) RowLine("Next invoice", Fmt.date(nxt))
            // Each invoice gets a summary row and its own Resend button, which sends that
            // invoice's "key". A missing "invoices" array draws no rows.
            arr(plan, "invoices")?.let { objects(it) }?.forEach { inv ->
                RowLine(str(inv, "number"), Fmt.money(dbl(inv, "total"), true) + " · " + if (bool(inv, "paid")) "Paid" else "Due")
                TextButton(onClick = {
                    model.act(JSONObject().put("action", "inv-resend").put("inv", str(inv, "key"))) { msg = it }
                }) { Text("Resend") }
            }
        }
        WatchCard {
            SectionTitle("Password")
            PasswordField(current, { current = it }, "Current password")
            PasswordField(next, { next = it }, "New password")
            // Both password fields are cleared only inside the reply callback. If no reply comes
            // back, the typed values stay.
            GoldButton("Change password", onClick = {
                model.act(JSONObject().put("action", "password").put("current", current).put("password", next)) { msg = it; current = ""; next = "" }
            })
        }
        // Two requests run in order: "sessions" first, then "sessions-out" once the first has
        // replied. The message shown is the first call's reply, not the second's.
        GhostButton("Sign out other phones and browsers", onClick = {
            model.act(JSONObject().put("action", "sessions")) { parsed ->
                model.act(JSONObject().put("action", "sessions-out")) { msg = parsed }
            }
        })
        GhostButton("Privacy", onClick = { openLink(context, "https://watch-portal.example/privacy") })
        GhostButton("Terms", onClick = { openLink(context, "https://watch-portal.example/terms") })
        GoldButton("Sign out", onClick = { model.signOut() })
    }
}

// Reads a JSON array of strings, empty when the key is missing.
private fun JSONObject.arrStrings(key: String): List<String> {
    // A missing key returns an empty list. If the array is present, each index is read with
    // optString, so ["1h","6h"] becomes a two-item list in the same order.
    val a = arr(this, key) ?: return emptyList()
    return (0 until a.length()).map { a.optString(it) }
}
