/*
 * Checks FleetMessagingService against the shared backend and Robolectric's notification manager.
 * A new push token must reach the backend, and each incoming message must become a notification on
 * slp_fleet_alert that opens MainActivity. The expected texts show that the gcm.n title and body
 * win over data keys. The data title and body are used otherwise, and "SLP Fleet" with empty text
 * appears when neither is given.
 */
package ch.miralin.fleet

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import ch.miralin.fleet.core.FleetMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : AppHarness() {

    /**
     * A getter, so each read sets up a fresh service; the second test keeps one in fleet to send
     * and read on the same instance.
     */
    private val service get() = Robolectric.setupService(FleetMessagingService::class.java)

    @Test
    fun newTokenIsRegisteredWithTheBackend() {
        signIn()
        service.onNewToken("push-token-1")
        val end = System.nanoTime() + 10_000_000_000
        // Polls for up to 10 s, as onNewToken may return before the backend has the token.
        while ("push-token-1" !in backend.pushTokens && System.nanoTime() < end) Thread.sleep(50)
        assertEquals("push-token-1", backend.pushTokens.last())
    }

    @Test
    fun messagesShowOnTheAlertChannelWithFallbacksAndOpenMainActivity() {
        launch(signedIn = false) // MainActivity creates the channel
        val messages = listOf(
            mapOf("gcm.n.e" to "1", "gcm.n.title" to "Retard", "gcm.n.body" to "Commande 102", "title" to "x"),
            mapOf("title" to "Nouvelle demande", "body" to "Livreur Luca"),
            mapOf("order" to "7"),
        )
        val fleet = service
        for (data in messages) {
            fleet.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach(::putString) }))
            Thread.sleep(5) // each notification takes its own id from the clock
        }
        val nm = fleet.getSystemService(NotificationManager::class.java)
        val shown = shadowOf(nm).allNotifications
        assertEquals(
            setOf("Retard" to "Commande 102", "Nouvelle demande" to "Livreur Luca", "SLP Fleet" to ""),
            shown.map { it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getString(Notification.EXTRA_TEXT) }.toSet(),
        )
        for (n in shown) {
            assertEquals("slp_fleet_alert", n.channelId)
            assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        }
    }
}
