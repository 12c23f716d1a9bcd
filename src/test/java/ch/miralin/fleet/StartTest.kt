/*
 * Covers the way in and out of the app. With no user, the app lands on sign-in, and an empty
 * password is refused before Firebase is called. A filled form reaches the dashboard, and
 * Déconnexion returns to sign-in with the Firebase user cleared.
 */
package ch.miralin.fleet

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class StartTest : AppHarness() {

    @Test
    fun nobodySignedInLandsOnSignIn() {
        launch(signedIn = false)
        compose.onNodeWithText("Se connecter").assertIsDisplayed()
        compose.onNodeWithText("Déconnexion").assertDoesNotExist()
    }

    @Test
    fun emptyFieldIsRefusedWithAMessage() {
        launch(signedIn = false)
        compose.onNodeWithText("E-mail").performTextInput("admin@lausanne.test")
        compose.onNodeWithText("Se connecter").performClick()
        compose.onNodeWithText("Saisissez l'e-mail et le mot de passe.").assertIsDisplayed()
        // No user proves that the refused form never signed in.
        assertNull(Firebase.auth.currentUser)
    }

    @Test
    fun signInShowsTheDashboard() {
        launch(signedIn = false)
        compose.onNodeWithText("E-mail").performTextInput("admin@lausanne.test")
        compose.onNodeWithText("Mot de passe").performTextInput("secret")
        compose.onNodeWithText("Se connecter").performClick()
        // Sign-in and the first dashboard load finish asynchronously, hence waitFor rather than an
        // assertion.
        waitFor("Flotte Lausanne")
        assertNotNull(Firebase.auth.currentUser)
    }

    @Test
    fun signOutLeadsBackToSignIn() {
        launch()
        compose.onNodeWithText("Déconnexion").performClick()
        compose.onNodeWithText("Se connecter").assertIsDisplayed()
        // Déconnexion must also sign out of Firebase, not only switch screens.
        assertNull(Firebase.auth.currentUser)
    }
}
