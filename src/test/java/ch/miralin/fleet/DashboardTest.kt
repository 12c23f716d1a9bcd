/*
 * Checks the home screen and the network layer against the shared backend. It covers the
 * dashboard's figures and order list, error and retry, refresh, and the update banner. It also
 * covers the jump from an order to the map, and direct calls through ApiClient and
 * AuthInterceptor. Tests change backend.data before or during a run to steer what the app
 * receives.
 */
package ch.miralin.fleet

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import ch.miralin.fleet.core.ApiClient
import ch.miralin.fleet.core.AuthInterceptor
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class DashboardTest : AppHarness() {

    /**
     * A null value removes the key and any other value replaces it; for example, with("overview",
     * null) makes the backend answer 404 for /overview.
     */
    private fun with(key: String, value: JsonObject?) =
        JsonObject(if (value == null) sample - key else sample + (key to value))

    /** Lets a request that the screen sent come back and be drawn. */
    private fun settle() {
        // A fixed pause rather than a condition, for checks that something did not change or
        // appear, where there is no text to wait for.
        Thread.sleep(500)
        compose.waitForIdle()
    }

    @Test
    fun signedInUserSeesKpisFleetAndInProgressOrders() {
        launch()
        waitFor("Commandes en cours (3)")
        // onNodeWithText matches the whole text and assertExists wants exactly one such node, so
        // each text must be the full text of a single node.
        for (text in listOf("Flotte Lausanne", "24", "3 en course", "27", "Café du Port", "#103",
            "⚠️ sans livreur · in_progress")) compose.onNodeWithText(text).assertExists()
        compose.onNodeWithText("Boulangerie Riviera").assertDoesNotExist()
        // Only order 102 is late.
        compose.onAllNodesWithText("⏱").assertCountEquals(1)
        compose.onNode(hasText("Chez Paolo") and hasText("⏱")).assertExists()
    }

    @Test
    fun failingOverviewShowsErrorAndRetryLoads() {
        backend.data = with("overview", null)
        launch()
        waitFor("Chargement impossible")
        backend.data = sample
        compose.onNodeWithText("Réessayer").performClick()
        waitFor("Flotte Lausanne")
    }

    @Test
    fun refreshKeepsOldFiguresOnFailureAndLoadsNewOnes() {
        launch()
        waitFor("Flotte Lausanne")
        backend.data = with("overview", null)
        compose.onNodeWithText("Actualiser").performClick()
        settle()
        compose.onNodeWithText("Flotte Lausanne").assertIsDisplayed()
        // A failed refresh keeps the loaded figures and shows no retry button.
        compose.onNodeWithText("Réessayer").assertDoesNotExist()

        val summary = sample["overview"]!!.jsonObject["summary"]!!.jsonObject
        // The new overview holds only summary, the same as the sample's except for fleet_name, so
        // the new name proves a second successful load.
        backend.data = with("overview", JsonObject(mapOf("summary" to
            JsonObject(summary + ("fleet_name" to JsonPrimitive("Flotte Vevey"))))))
        compose.onNodeWithText("Actualiser").performClick()
        waitFor("Flotte Vevey")
    }

    @Test
    fun updateBannerOnlyAboveBuild16AndItsTapOpensTheUrl() {
        val version = sample["version"]!!.jsonObject
        backend.data = with("version", JsonObject(version + ("versionCode" to JsonPrimitive(16))))
        launch()
        waitFor("Flotte Lausanne")
        settle()
        compose.onNodeWithText("Mise à jour", substring = true).assertDoesNotExist()
        // Closed and relaunched so the second run reads the restored version document from its
        // start.
        scenario.close()

        backend.data = sample
        launch()
        waitFor("Mise à jour 2.0.6 disponible")
        compose.onNodeWithText("Mise à jour 2.0.6 disponible").performClick()
        // Robolectric records activities started through the application; the tap must have
        // started a VIEW intent on the version's url.
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://portal.example/app/slp-fleet-17.apk", opened.dataString)
    }

    @Test
    fun orderTapOpensTheMapTab() {
        launch()
        waitFor("Café du Port")
        compose.onNodeWithText("Café du Port").performScrollTo().performClick()
        compose.onNodeWithText("Carte").assertIsSelected()
        compose.onNodeWithText("Déconnexion").assertDoesNotExist()
    }

    @Test
    fun fleetApiReadsMeAndInProgressOrdersWithLimitAndTotal() = runBlocking {
        // The backend answers 401 on api paths without a Bearer token; signing in gives
        // AuthInterceptor a token to send.
        signIn()
        assertEquals("Flotte Lausanne", ApiClient.api.me().fleet_name)
        // limit = 2 trims the list to two orders, while total still counts all three in progress.
        val page = ApiClient.api.orders("in_progress", limit = 2)
        assertEquals(listOf(101L, 102L), page.orders.map { it.id })
        assertEquals(3, page.total)
    }

    @Test
    fun authInterceptorSendsBearerAndRetriesOnceWithAFreshTokenOn401() {
        signIn()
        val server = MockWebServer()
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(MockResponse().setBody("{}"))
        val client = OkHttpClient.Builder().addInterceptor(AuthInterceptor()).build()
        var code = 0
        // The interceptor waits on Tasks, which must not run on the main thread.
        thread { code = client.newCall(Request.Builder().url(server.url("/x")).build()).execute().code }.join()
        val first = server.takeRequest().getHeader("Authorization")
        val second = server.takeRequest().getHeader("Authorization")
        assertEquals(200, code)
        assertEquals(2, server.requestCount)
        assertNotEquals(first, second)
        // getIdToken(false) returns the current token without refreshing, so the retry must have
        // sent the latest one.
        assertEquals("Bearer " + Firebase.auth.currentUser!!.getIdToken(false).result.token, second)
        server.shutdown()
    }
}
