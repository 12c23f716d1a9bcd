/*
 * Gives the Robolectric tests one backend for the whole run, resets its data and the Firebase user
 * before every test, and closes any launched activity after. Subclasses call launch, signed in or
 * not, then read the Compose tree with waitFor and screenText.
 */
package ch.miralin.fleet

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ActivityScenario
import ch.miralin.fleet.stubs.FleetBackend
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts MainActivity as Android does, against the backend stand-in serving stubs/sample-data.json. */
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {

    companion object {
        // One backend for the run: ApiClient reads the base-URL setting once.
        val backend = FleetBackend(File("stubs/sample-data.json"))
            .also { System.setProperty("fleet.baseUrl", it.baseUrl) }
        /**
         * The untouched sample: tests assign variants to backend.data, and the step below puts
         * this back.
         */
        val sample = backend.data
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun resetBackendAndUser() {
        backend.data = sample
        // Each test starts signed out; launch signs in again when asked.
        Firebase.auth.signOut()
    }

    @After
    fun close() {
        // Tests that never call launch leave scenario unset.
        if (::scenario.isInitialized) scenario.close()
    }

    fun signIn() {
        // The returned Task is not awaited; launch relies on currentUser being set once this call
        // returns.
        Firebase.auth.signInWithEmailAndPassword("admin@lausanne.test", "secret")
    }

    fun launch(signedIn: Boolean = true) {
        if (signedIn) signIn()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Matches substrings, so "Commandes en cours" also matches "Commandes en cours (3)"; it throws
     * a timeout after 10 s.
     */
    fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Every text on the screen, a line each. */
    fun screenText(): String = compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap {
            it.config.getOrNull(SemanticsProperties.EditableText)?.let { e -> listOf(e) }.orEmpty() +
                it.config.getOrNull(SemanticsProperties.Text).orEmpty()
        }.filter { it.isNotEmpty() }.joinToString("\n")
}
