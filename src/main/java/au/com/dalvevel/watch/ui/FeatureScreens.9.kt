/*
 * Provides thin read/write helpers over Compose MutableState for account and service fields, plus
 * the service booking screen. ServiceScreen keeps its note, installer fields and reply in
 * remembered state and checks the model's current page for an out-of-area flag. On Send it builds
 * a JSON request whose action and fields depend on that flag, passes it to WatchModel.act, and
 * stores the returned string as the visible reply.
 */
package au.com.dalvevel.watch.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import au.com.dalvevel.watch.WatchModel
import au.com.dalvevel.watch.data.bool
import au.com.dalvevel.watch.data.obj
import org.json.JSONObject

// Account state helpers and the service booking screen with its request handling.
// Members declared elsewhere in this file that are used here:
//   internal fun setAccountStatus(state: MutableState<String>, s: String)
//   private fun setServiceNote(state: MutableState<String>, s: String)
//   private fun setServiceResponse(state: MutableState<String?>, s: String)
//   private fun setServiceBusiness(state: MutableState<String>, s: String)
//   private fun setServiceEmail(state: MutableState<String>, s: String)
internal fun readAccountText(state: MutableState<String>): String = state.value

/**
 * Reads and writes go straight through the state's value, so any composable reading the same state
 * recomposes after a write.
 */
internal fun readAccountFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun setAccountFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

internal fun readAccountCode(state: MutableState<String>): String = state.value
private fun readAccountName(state: MutableState<String>): String = state.value
private fun readAccountPhone(state: MutableState<String>): String = state.value
private fun readAccountAddress(state: MutableState<String>): String = state.value
private fun readAccountEmail(state: MutableState<String>): String = state.value
/**
 * Sends a bare "signout-others" action with no other fields, and the string the model passes back
 * becomes the account status text.
 */
private fun signOutOthers(model: WatchModel, state: MutableState<String>) {
    val request = JSONObject().put("action", "signout-others")
    model.act(request) { setAccountStatus(state, it) }
}

@Composable
fun ServiceScreen(model: WatchModel) {
    // Captured during composition because the dial click lambda runs outside composition and
    // cannot read LocalContext itself.
    val context = LocalContext.current
    val note = remember { mutableStateOf("") }
    val response = remember { mutableStateOf<String?>(null) }
    val system = model.page?.obj("system")
    // A missing page, a missing "system" object or a null flag all give false, which selects the
    // in-area wording and the plain "service" request.
    val outside = system?.bool("outOfArea") == true
    // Business and email are remembered even while hidden, so typed values survive if the flag
    // changes between recompositions.
    val business = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }

    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        TextButton(onClick = { model.closeFeature() }) { Text("‹ Back") }
        SectionTitle("Book a service")
        Muted(if (outside) "Tell us what’s happening and who you’d like us to send your system details to."
              else "Tell us what’s happening in a line. We already know your system.")
        OutlinedTextField(value = readServiceNote(note), onValueChange = { setServiceNote(note, it) }, label = { Text("What do you need?") }, modifier = Modifier.fillMaxWidth(), minLines = 3)
        if (outside) {
            OutlinedTextField(value = readServiceBusiness(business), onValueChange = { setServiceBusiness(business, it) }, label = { Text("Installer / business") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            OutlinedTextField(value = readServiceEmail(email), onValueChange = { setServiceEmail(email, it) }, label = { Text("Installer's email") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        }

        // Starts null, so nothing shows until the act callback stores a reply, and each later
        // reply replaces the previous one.
        readServiceResponse(response)?.let { Text(it) }

        // For example, a note of "  " is blank and keeps Send disabled, while "panel fault"
        // enables it once model.busy is false. Business and email are never checked, so an
        // out-of-area request can carry empty strings for them.
        GoldButton("Send", enabled = readServiceNote(note).isNotBlank() && !model.busy, onClick = {
            val request = if (outside) JSONObject().put("action", "service-other")
                .put("note", readServiceNote(note))
                .put("business", readServiceBusiness(business))
                .put("email", readServiceEmail(email))
            else JSONObject().put("action", "service")
                .put("note", readServiceNote(note))
            model.act(request) { setServiceResponse(response, it) }
        })
        GhostButton("Call (07) 5550 0123", onClick = { context.dial() })
    }
}

/**
 * These readers run inside the click lambda as well as during composition, so the request always
 * uses the text present at the moment Send is pressed.
 */
private fun readServiceNote(note: MutableState<String>): String = note.value

private fun readServiceResponse(response: MutableState<String?>): String? = response.value

private fun readServiceBusiness(business: MutableState<String>): String = business.value

private fun readServiceEmail(email: MutableState<String>): String = email.value
