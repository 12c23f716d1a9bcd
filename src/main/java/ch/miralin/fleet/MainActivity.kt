/*
 * Registers the high-importance slp_fleet_alert channel, asks for notification permission where
 * Android requires it, then composes one of two screens. The choice is a Compose state seeded from
 * Firebase Auth's current user and flipped only by the screens' callbacks, so signing in or out
 * swaps screens within the same activity.
 */
package ch.miralin.fleet

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import ch.miralin.fleet.ui.FleetHomeScreen
import ch.miralin.fleet.ui.SignInScreen
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase

/** Lanceur : écran d'accueil si un utilisateur est connecté, sinon écran de connexion. */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The channel FleetMessagingService posts on.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("slp_fleet_alert", "Alertes flotte", NotificationManager.IMPORTANCE_HIGH)
        )
        // POST_NOTIFICATIONS is a runtime permission only from API 33; setContent below runs
        // without waiting for the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)

        setContent {
            MaterialTheme {
                // The user is read only when this state is first created, as on each activity
                // creation; after that only the two callbacks change it.
                var signedIn by remember { mutableStateOf(Firebase.auth.currentUser != null) }
                if (signedIn) FleetHomeScreen(onLoggedOut = { signedIn = false })
                else SignInScreen(onSignedIn = { signedIn = true })
            }
        }
    }
}
