/*
 * Renders a single-line outlined text field whose text is masked until the user taps the trailing
 * eye button. The caller owns the text through value and onValueChange, while the show/hide flag
 * lives only inside this composable. Each toggle recomposes both the visual transformation and the
 * icon from that one flag, so they cannot disagree. The field always fills the available width
 * because fillMaxWidth is appended after the caller's modifier.
 */
package au.com.dalvevel.watch.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.res.painterResource
import au.com.dalvevel.watch.R

/**
 * Outlined password field with a visibility toggle: the password is hidden
 * by default, and the eye button toggles between shown and hidden.
 * When [colors] is null the default outlined colours are used.
 */
@Composable
fun PasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    colors: TextFieldColors? = null,
) {
    // Hidden by default; the choice is saved across recreation.
    var shown by rememberSaveable { mutableStateOf(false) }
    // Autocorrect is turned off so the keyboard does not suggest or change typed characters.
    // Masking only changes what is displayed, so onValueChange still receives the plain text.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false),
        visualTransformation = if (shown) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = {
            IconButton(onClick = { shown = !shown }) {
                // The icon shows what a tap will do. While the password is shown, it draws the
                // eye-off image and announces "Hide password". Its tint follows the surrounding
                // content colour, so it matches the field's colour scheme.
                Icon(
                    painterResource(if (shown) R.drawable.ic_eye_off else R.drawable.ic_eye),
                    contentDescription = if (shown) "Hide password" else "Show password",
                    tint = LocalContentColor.current,
                )
            }
        },
        modifier = modifier.fillMaxWidth(),
        colors = colors ?: OutlinedTextFieldDefaults.colors(),
    )
}
