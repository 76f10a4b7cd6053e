/*
 * Jobs 1 and 2: the start (splash, then sign-in) and signing in with email and password.
 */
package au.com.dalvevel.watch

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class SignInTest : AppTest() {
    @Test
    fun start() {
        launch()
        waitFor("Welcome back")
    }

    @Test
    fun signInOpensHome() {
        signIn()
        waitFor("Home")
    }
}
