/*
 * The app's theme: a dark and a light Material colour scheme picked by the model's dark flag, the
 * two bundled type faces (Space Grotesk for titles, Public Sans for body text), and the fixed
 * palette the screens draw with. Gold is the accent and goldDeep the text on it; ok, warn and bad
 * tell states apart; solar, home, bought, exported, charged and discharged tell the energy series
 * apart in charts, legends and the flow diagrams.
 */
package au.com.dalvevel.watch.ui

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import au.com.dalvevel.watch.R

// Accent and states.
val gold = Color(0xFFF2B632)
val goldDeep = Color(0xFF33260A)
val ok = Color(0xFF3DBE7A)
val warn = Color(0xFFEE9A2B)
val bad = Color(0xFFE5534B)
val blue = Color(0xFF4C9BE8)

// Energy series. Mid tones, so dark ink reads on them and they read as text on either surface.
val solar = Color(0xFFE9B22A)
val home = Color(0xFF6C8EF0)
val bought = Color(0xFFE3707F)
val exported = Color(0xFF2FB5A0)
val charged = Color(0xFFA083E8)
val discharged = Color(0xFF54B868)

/** Body text that follows the scheme, so it stays readable dark or light. */
val WatchText: Color
    @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.onSurface

private val darkScheme = darkColorScheme(
    primary = gold,
    onPrimary = goldDeep,
    secondary = blue,
    background = Color(0xFF14191C),
    onBackground = Color(0xFFEEF2F3),
    surface = Color(0xFF1E252A),
    onSurface = Color(0xFFEEF2F3),
    surfaceVariant = Color(0xFF2A3338),
    onSurfaceVariant = Color(0xFF9AA7AD),
    outline = Color(0xFF3C464C),
    error = bad,
)

private val lightScheme = lightColorScheme(
    primary = gold,
    onPrimary = goldDeep,
    secondary = blue,
    background = Color(0xFFF2F4F5),
    onBackground = Color(0xFF14191C),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF14191C),
    surfaceVariant = Color(0xFFE2E7E9),
    onSurfaceVariant = Color(0xFF56636A),
    outline = Color(0xFFC2CBCF),
    error = bad,
)

private val titleFace = FontFamily(Font(R.font.space_grotesk))
private val bodyFace = FontFamily(Font(R.font.public_sans))

// Material's sizes, with titles in one face and body and label text in the other.
private val watchType = Typography().run {
    copy(
        displayLarge = displayLarge.copy(fontFamily = titleFace),
        displayMedium = displayMedium.copy(fontFamily = titleFace),
        displaySmall = displaySmall.copy(fontFamily = titleFace),
        headlineLarge = headlineLarge.copy(fontFamily = titleFace),
        headlineMedium = headlineMedium.copy(fontFamily = titleFace),
        headlineSmall = headlineSmall.copy(fontFamily = titleFace),
        titleLarge = titleLarge.copy(fontFamily = titleFace),
        titleMedium = titleMedium.copy(fontFamily = titleFace),
        titleSmall = titleSmall.copy(fontFamily = titleFace),
        bodyLarge = bodyLarge.copy(fontFamily = bodyFace),
        bodyMedium = bodyMedium.copy(fontFamily = bodyFace),
        bodySmall = bodySmall.copy(fontFamily = bodyFace),
        labelLarge = labelLarge.copy(fontFamily = bodyFace),
        labelMedium = labelMedium.copy(fontFamily = bodyFace),
        labelSmall = labelSmall.copy(fontFamily = bodyFace),
    )
}

@Composable
fun WatchTheme(dark: Boolean, content: @Composable () -> Unit) {
    val scheme = if (dark) darkScheme else lightScheme
    MaterialTheme(colorScheme = scheme, typography = watchType) {
        // Text given no colour takes the theme's own, readable in both themes.
        CompositionLocalProvider(LocalContentColor provides scheme.onBackground, content = content)
    }
}
