/*
 * Handles FCM callbacks for this app. A new device token is posted to the backend in the
 * background. Each incoming message becomes a high-priority notification that reopens MainActivity
 * when tapped.
 */
package ch.miralin.fleet.core

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import ch.miralin.fleet.MainActivity
import ch.miralin.fleet.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * FCM : enregistre le token de l'appareil côté backend et affiche les
 * notifications reçues. Endpoint api/fleet-admin/fcm-register appelé à chaque
 * nouveau token.
 */
class FleetMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // Each token starts an unscoped IO coroutine that nothing cancels or awaits.
        CoroutineScope(Dispatchers.IO).launch {
            // Failures, such as no signed-in user or network errors, are silently dropped, and
            // nothing here retries.
            runCatching { ApiClient.api.fcmRegister(FcmRegisterRequest(token)) }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // The title comes from the notification payload first, then from the data map. If neither
        // has one, the fixed app name is used. The body falls back the same way, to an empty
        // string.
        val title = message.notification?.title ?: message.data["title"] ?: "SLP Fleet"
        val body = message.notification?.body ?: message.data["body"] ?: ""

        val intent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means all notifications share one PendingIntent,
        // which is updated in place.
        val pi = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // On Android 8 and later, the channel "slp_fleet_alert" must already exist or the
        // notification is not shown.
        val notification = NotificationCompat.Builder(this, "slp_fleet_alert")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()

        val nm = getSystemService(NotificationManager::class.java)
        // The ID comes from the current millis truncated to Int, so messages usually get distinct
        // IDs and don't replace each other.
        nm.notify(System.currentTimeMillis().toInt(), notification)
    }
}
