package ch.miralin.fleet

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Test

/**
 * The start (not part of the test run): MainActivity under Robolectric, its host, against the
 * backend stand-in. With -Demail= and -Dpassword= it signs in through the sign-in screen first.
 * Prints the text the screen shows.
 */
class AppLauncher : AppHarness() {

    @Test
    fun start() {
        launch(signedIn = false)
        compose.waitForIdle()
        val email = System.getProperty("email")
        if (email != null) {
            println("== sign-in screen\n" + screenText())
            compose.onNodeWithText("E-mail").performTextInput(email)
            compose.onNodeWithText("Mot de passe").performTextInput(System.getProperty("password").orEmpty())
            compose.onNodeWithText("Se connecter").performClick()
            runCatching { waitFor("Commandes en cours") }
        }
        println("== screen\n" + screenText())
    }
}
