/*
 * Hosts the Compose UI: it takes the activity-scoped WatchModel, draws edge to edge, and wraps
 * WatchRoot in a theme driven by the model's dark flag.
 */
package au.com.dalvevel.watch

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import au.com.dalvevel.watch.ui.WatchRoot
import au.com.dalvevel.watch.ui.WatchTheme

class MainActivity : ComponentActivity() {

    private val model: WatchModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()

        setContent {
            WatchTheme(dark = model.dark) {
                WatchRoot(model)
            }
        }
    }
}
