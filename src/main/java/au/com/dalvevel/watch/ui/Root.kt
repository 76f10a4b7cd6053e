/*
 * Chooses the top-level screen from the model's state and, after sign-in, requests notification
 * permission on Android 13 and later.
 */
package au.com.dalvevel.watch.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.com.dalvevel.watch.WatchModel

@Composable
fun WatchRoot(model: WatchModel) {
    // Ask for notification permission only once a user is signed in.
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* result is ignored */ }
    // Keyed on model.me, so it reruns whenever the signed-in user changes; on sign-out me is null
    // and nothing is requested.
    LaunchedEffect(model.me) {
        // POST_NOTIFICATIONS needs a runtime request only from API 33.
        if (model.me != null && Build.VERSION.SDK_INT >= 33) {
            permission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    when {
        // Checked first, so the title splash shows while booting even if a user is already known.
        model.booting -> Text(
            "Solpac Watch",
            modifier = Modifier.statusBarsPadding().padding(24.dp),
            color = gold,
            style = MaterialTheme.typography.headlineMedium,
        )
        model.me == null -> SignInScreen(model)
        else -> Studio(model)
    }
}
