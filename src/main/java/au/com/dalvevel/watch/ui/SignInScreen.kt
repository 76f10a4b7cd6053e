/*
 * Builds the sign-in screen and switches it between three modes inside one card: the normal
 * sign-in form, a two-step password reset form and an invite form that sets a first password. Two
 * saveable flags, resetting and inviting, pick the mode. Each sub-form gets an onDone callback
 * that clears its flag and brings the sign-in form back. Every server action goes through
 * WatchModel (login, resetPassword, acceptInvite), and each result comes back through a callback
 * that only updates local message state. The model's busy flag disables the buttons while a call
 * is running.
 */
package au.com.dalvevel.watch.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import au.com.dalvevel.watch.WatchModel
import au.com.dalvevel.watch.data.WatchUrls

@Composable
fun SignInScreen(model: WatchModel) {
    val context = LocalContext.current
    // These fields are seeded from the model only on first composition. rememberSaveable then
    // keeps the user's edits across configuration changes, so later changes to the model's saved
    // values do not reach fields that are already shown.
    var email by rememberSaveable { mutableStateOf(model.savedUser) }
    var password by rememberSaveable { mutableStateOf(model.savedPassword) }
    var staySignedIn by rememberSaveable { mutableStateOf(model.staySignedIn) }
    // This is a local copy of the model's notice so the screen can replace or clear it itself. The
    // login callback and the two mode-switch buttons both write to it.
    var gateNotice by rememberSaveable { mutableStateOf(model.gateNotice) }
    var resetting by rememberSaveable { mutableStateOf(false) }  // showing the password reset form
    var inviting by rememberSaveable { mutableStateOf(false) }  // showing the invite form
    val colors = signFieldColors()

    // The inset paddings come before verticalScroll, so the scrolling area stays inside the status
    // bar, keyboard and navigation bar. Content pushed up by the keyboard can still be scrolled
    // into view.
    Column(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF1C2226), Color(0xFF14191C))))
            .statusBarsPadding()
            .imePadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(start = 24.dp, top = 16.dp, end = 24.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        UpdateNotice(model)
        AnimatedWatchBrand()
        Text("WATCHING 24/7", color = gold, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
        Text("Your system,\none tap away.", color = Color.White, style = MaterialTheme.typography.headlineLarge)
        Text("The same login as monitor-portal.example.", color = Color(0xFFC9D1D5))
        Column(
            Modifier.padding(top = 12.dp).background(Color(0xFF1C2327), RoundedCornerShape(22.dp)).padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The brand header row appears only in sign-in mode. Both sub-forms hide it to leave
            // room for their own fields.
            if (!resetting && !inviting) Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                WatchMark(4f, Modifier.size(44.dp))
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    Text(
                        "Brightline Monitor",
                        color = Color.White,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        "24/7 solar and battery monitoring",
                        color = Color(0xFF93A0A6),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // inviting is checked before resetting, so if both flags were ever true the invite
            // title would win. In the body below, the invite form also wins in that case.
            Text(
                when {
                    inviting -> "Choose your password"
                    resetting -> "Reset your password"
                    else -> "Welcome back"
                },
                color = Color.White, style = MaterialTheme.typography.titleLarge,
            )

            // In sign-in mode the card shows the email, password and checkbox controls. Otherwise
            // it holds exactly one of the two sub-forms.
            if (!resetting && !inviting) {
                OutlinedTextField(
                    value = email, onValueChange = { email = it }, modifier = Modifier.fillMaxWidth(),
                    label = { Text("Email") }, singleLine = true, colors = colors,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, autoCorrectEnabled = false, capitalization = KeyboardCapitalization.None),
                )
                PasswordField(password, { password = it }, "Password", colors = colors)
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Checkbox(
                        checked = staySignedIn, onCheckedChange = { staySignedIn = it },
                        colors = CheckboxDefaults.colors(gold, Color(0xFF93A0A6), goldDeep),
                    )
                    Text("Stay signed in", modifier = Modifier.weight(1f), color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }

                // Sign-in problems are shown here, right above the button.
                gateNotice?.let {
                    Text(
                        it, color = bad, modifier = Modifier.fillMaxWidth(),
                        overflow = TextOverflow.Ellipsis, maxLines = 4,
                    )
                }

                // Sign in is enabled only when no call is running and both fields contain
                // non-whitespace text. The login callback's value replaces gateNotice directly, so
                // a null result removes any old error.
                GoldButton(
                    if (model.busy) "Signing in…" else "Sign in",
                    onClick = { model.login(email, password, staySignedIn) { gateNotice = it } },
                    enabled = !model.busy && email.isNotBlank() && password.isNotBlank(),
                )
                // Clearing gateNotice here means an old sign-in error is not shown again on return
                // from the reset form. The invite button below does the same.
                TextButton(onClick = { resetting = true; gateNotice = null }) { Text("Forgot your password?", color = Color.White) }
                TextButton(onClick = { inviting = true; gateNotice = null }) { Text("I have a Brightline Monitor invite", color = Color.White) }
            } else if (inviting) {
                // The invite form only reports that it is finished. Whatever the user typed there
                // never reaches the sign-in fields.
                InviteForm(model, colors) { inviting = false }
            } else {
                // The reset form hands back the email it ended with, which overwrites the sign-in
                // email. A user who corrected their address while resetting returns with that
                // address filled in.
                ResetForm(model, email, colors) { email = it; resetting = false }
            }
        }
        // openLink uses the context captured at the top of the composable, because LocalContext
        // cannot be read inside an onClick lambda.
        TextButton(
            onClick = { openLink(context, WatchUrls.CONNECT) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Open the digital watcher site", color = Color.White)
        }
        TextButton(onClick = { openLink(context, WatchUrls.PRIVACY) }) {
            Text("Privacy policy", color = Color.White)
        }
        ReleaseLine(Color(0xFF93A0A6))
    }
}

@Composable
private fun ResetForm(
    model: WatchModel, prefill: String, colors: androidx.compose.material3.TextFieldColors, onDone: (String) -> Unit,
) {
    // prefill is read only when this state is first created. If the sign-in email changes while
    // the form is open, this field does not change.
    var email by rememberSaveable { mutableStateOf(prefill) }
    var code by rememberSaveable { mutableStateOf("") }
    var newPassword by rememberSaveable { mutableStateOf("") }
    // sent splits the form into two steps. While it is false only the email is asked for. Once a
    // code has been requested, the code and new-password fields appear and the button changes its
    // action.
    var sent by rememberSaveable { mutableStateOf(false) }
    var message by rememberSaveable { mutableStateOf<String?>(null) }

    Text(
        "Enter the email on your login. We’ll email a 6-digit code.",
        color = Color(0xFFC9D1D5), modifier = Modifier.fillMaxWidth(), overflow = TextOverflow.Ellipsis, maxLines = 3,
    )
    OutlinedTextField(email, { email = it }, label = { Text("Email") }, modifier = Modifier.fillMaxWidth(), colors = colors, singleLine = true)
    // The code field only brings up a number keyboard; nothing here checks that six digits were
    // entered before the request is made.
    if (sent) {
        OutlinedTextField(code, { code = it }, label = { Text("6-digit code") }, modifier = Modifier.fillMaxWidth(), colors = colors, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        PasswordField(newPassword, { newPassword = it }, "New password", colors = colors)
        Text("At least 10 characters.", color = Color(0xFF93A0A6), maxLines = 1, style = MaterialTheme.typography.bodySmall)
    }
    // A leading "!" marks an error message.
    message?.let {
        Text(
            it.removePrefix("!"), color = if (it.startsWith("!")) bad else ok,
            modifier = Modifier.fillMaxWidth(), overflow = TextOverflow.Ellipsis, maxLines = 4,
        )
    }
    // Before the step-two request, a password shorter than 10 characters is stopped locally, for
    // example 9 characters gives "!Use at least 10 characters." Otherwise the button sends action
    // "send" in step one or "reset" in step two, passing the same email, code and password values
    // each time.
    GoldButton(
        if (!sent) "Email me a code" else "Change my password",
        onClick = {
            if (sent && newPassword.length < 10) { message = "!Use at least 10 characters."; return@GoldButton }
            model.resetPassword(if (!sent) "send" else "reset", email, code, newPassword) { text ->
                message = text
                // An error result leaves the form on its current step, so the user can correct the
                // input and press again.
                if (text.startsWith("!")) return@resetPassword
                // Success in step one moves the form to step two. Success in step two ends the
                // form and returns the email to the sign-in screen.
                if (sent) onDone(email) else sent = true
            }
        },
        enabled = !model.busy && email.isNotBlank(),
    )
    // Back also returns the current email, so it behaves the same as a finished reset, apart from
    // the server call.
    TextButton(onClick = { onDone(email) }) { Text("Back", color = Color.White) }
}

@Composable
private fun InviteForm(
    model: WatchModel, colors: androidx.compose.material3.TextFieldColors, onDone: () -> Unit,
) {
    var link by rememberSaveable { mutableStateOf("") }
    var pw by rememberSaveable { mutableStateOf("") }
    var pw2 by rememberSaveable { mutableStateOf("") }
    var message by rememberSaveable { mutableStateOf<String?>(null) }

    Text(
        "Paste the invite link from your email, then choose a password.",
        color = Color(0xFFC9D1D5), modifier = Modifier.fillMaxWidth(), overflow = TextOverflow.Ellipsis, maxLines = 3,
    )
    OutlinedTextField(
        link, { link = it }, modifier = Modifier.fillMaxWidth(), colors = colors,
        label = { Text("Invite link") }, singleLine = true,
    )
    PasswordField(pw, { pw = it }, "New password", colors = colors)
    PasswordField(pw2, { pw2 = it }, "Type it again", colors = colors)
    // Every message in this form is drawn in the error colour, including whatever acceptInvite
    // passes back.
    message?.let { Text(it, color = bad, modifier = Modifier.fillMaxWidth(), overflow = TextOverflow.Ellipsis, maxLines = 4) }
    GoldButton(
        "Set my password",
        onClick = {
            // The invite token is picked out of anywhere in the pasted text.
            val token = Regex("c[0-9a-f]{12}\\.[0-9a-f]{48}").find(link)?.value
            when {
                // The checks run in order and stop at the first failure, so a missing token is
                // reported before any password problem. For example, a valid link with a
                // 12-character password and a different second entry gives "Those two don’t
                // match." Only the matched token, never the whole pasted text, is sent to
                // acceptInvite.
                token == null -> message = "That doesn’t look like a Brightline Monitor invite link."
                pw.length < 10 -> message = "Use at least 10 characters."
                pw != pw2 -> message = "Those two don’t match."
                else -> model.acceptInvite(token, pw) { message = it }
            }
        },
        enabled = !model.busy,
    )
    // Back discards this form's fields. They are not saved outside the form, so reopening it
    // starts empty.
    TextButton(onClick = onDone) { Text("Back", color = Color.White) }
}

/**
 * One set of colours serves every text field on this screen, including the ones in the sub-forms,
 * which receive it as a parameter.
 */
@Composable
private fun signFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White, unfocusedTextColor = Color.White,
    focusedContainerColor = Color(0xFF232B30), unfocusedContainerColor = Color(0xFF232B30),
    focusedBorderColor = gold, unfocusedBorderColor = Color(0xFF3C464C),
    focusedTrailingIconColor = Color.White, unfocusedTrailingIconColor = Color(0xFFC9D1D5),
    focusedLabelColor = Color(0xFFC9D1D5), unfocusedLabelColor = Color(0xFF93A0A6), cursorColor = gold,
)
