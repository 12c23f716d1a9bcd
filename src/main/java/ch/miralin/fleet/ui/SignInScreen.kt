/*
 * Keeps the form state locally and, on a tap, either shows a validation message or launches a
 * coroutine that awaits Firebase's sign-in task. Success hands control to onSignedIn, and any
 * failure becomes one error line. The busy flag keeps the button disabled until the attempt ends.
 */
package ch.miralin.fleet.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import ch.miralin.fleet.ui.theme.brand
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/** Connexion par e-mail et mot de passe (Firebase Auth). Un champ vide est refusé sans envoi. */
@Composable
fun SignInScreen(onSignedIn: () -> Unit) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    // True from the tap until the coroutine's finally block, which disables the button so a second
    // sign-in cannot start meanwhile.
    var busy by remember { mutableStateOf(false) }
    // Bound to this composition: leaving the screen cancels a sign-in still in flight.
    val scope = rememberCoroutineScope()

    Column(
        Modifier.fillMaxSize().statusBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("SLP Fleet", color = brand, style = MaterialTheme.typography.headlineMedium)
        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(),
            label = { Text("E-mail") }, singleLine = true)
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(),
            label = { Text("Mot de passe") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation())
        message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(
            onClick = {
                if (email.isBlank() || password.isEmpty()) {
                    // The e-mail is tested with isBlank and the password with isEmpty, so an
                    // e-mail of only spaces is refused here while a password of only spaces is
                    // sent on.
                    message = "Saisissez l'e-mail et le mot de passe."
                    return@Button
                }
                busy = true; message = null
                scope.launch {
                    try {
                        Firebase.auth.signInWithEmailAndPassword(email.trim(), password).await()
                        onSignedIn()
                    } catch (_: Exception) {
                        // Wrong credentials and any other exception get this same text.
                        message = "Connexion impossible. Vérifiez vos identifiants."
                    } finally { busy = false }
                }
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Se connecter") }
    }
}
