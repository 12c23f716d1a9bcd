/*
 * Tests the web tabs, which share one WebView, under Robolectric's shadow WebView, which records
 * loads and scripts but runs no page. openMap plays the /login page finishing by hand, since the
 * shadow never finishes a page itself. That makes FleetWebViewClient inject its script and load
 * the tab's route. The tests then check tab switches, the back button, off-host links and the file
 * chooser.
 */
package ch.miralin.fleet

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WebTabsTest : AppHarness() {

    private fun webViews(v: View): List<WebView> = when (v) {
        is WebView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { webViews(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun activity(): Activity {
        lateinit var a: Activity
        // onActivity runs on the main thread and returns after the block, so a is set here.
        scenario.onActivity { a = it }
        return a
    }

    /** Signs in, opens the Carte tab and lets its WebView finish loading /login. */
    private fun openMap(): WebView {
        launch()
        waitFor("Déconnexion")
        compose.onNodeWithText("Carte").performClick()
        compose.waitUntil(10_000) { webViews(activity().window.decorView).isNotEmpty() }
        val wv = webViews(activity().window.decorView).single()
        // /login as the first load means the app took the path without document-start scripts.
        assertEquals("https://portal.example/login", shadowOf(wv).lastLoadedUrl)
        wv.webViewClient.onPageFinished(wv, "https://portal.example/login")
        return wv
    }

    /**
     * FleetWebViewClient reads only getUrl; the other members just satisfy the interface.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun webTabsShareOneWebViewAndBackWalksHistoryThenBord() {
        val wv = openMap()
        val shadow = shadowOf(wv)
        val script = shadow.lastEvaluatedJavascript
        // The script must carry the last web token the backend minted, so the page can read it
        // from localStorage.
        assertTrue(script, "localStorage.setItem('slp_fleet_native_token','${backend.webTokens.last()}')" in script)
        assertTrue("localStorage.setItem('slp_fleet_app','1')" in script)
        assertEquals("https://portal.example/map", shadow.lastLoadedUrl)
        wv.webViewClient.onPageFinished(wv, "https://portal.example/map")
        assertEquals(script, shadow.lastEvaluatedJavascript)

        compose.onNodeWithText("Chat").performClick()
        compose.waitForIdle()
        // Switching tab evaluates a navigation call ending in ('/chat') instead of loading a URL,
        // so lastLoadedUrl is still /map and the same single WebView remains.
        assertTrue("slpNativeGo(p)" in shadow.lastEvaluatedJavascript)
        assertTrue(shadow.lastEvaluatedJavascript.endsWith("('/chat')"))
        assertEquals("https://portal.example/map", shadow.lastLoadedUrl)
        assertEquals(listOf(wv), webViews(activity().window.decorView))

        // The pages that a real WebView would hold in its history by now.
        shadow.pushEntryToHistory("https://portal.example/login")
        shadow.pushEntryToHistory("https://portal.example/map")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // With history behind it, the first back goes back inside the WebView rather than leaving
        // the tab.
        assertEquals(1, shadow.goBackInvocations)
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // The second back is expected to leave the web tab for the dashboard, where Déconnexion
        // shows.
        compose.onNodeWithText("Déconnexion").assertIsDisplayed()
    }

    @Test
    fun offHostLinkOpensOutsideTheApp() {
        val wv = openMap()
        val app = shadowOf(activity().application)
        // The same host returns false, so the WebView loads the page itself and nothing is
        // started.
        assertFalse(wv.webViewClient.shouldOverrideUrlLoading(wv, request("https://portal.example/chat")))
        // Other hosts return true after an ACTION_VIEW intent for the link has been started.
        assertTrue(wv.webViewClient.shouldOverrideUrlLoading(wv, request("https://maps.example/route")))
        val opened = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://maps.example/route", opened.dataString)
    }

    @Test
    fun pickedFilesReachThePageCallback() {
        val wv = openMap()
        val answers = mutableListOf<Array<Uri>?>()
        val params = object : FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        val chrome = shadowOf(wv).webChromeClient
        assertTrue(chrome.onShowFileChooser(wv, ValueCallback { answers += it }, params))
        // Asking again answers the waiting callback with null.
        assertTrue(chrome.onShowFileChooser(wv, ValueCallback { answers += it }, params))
        // Only the first callback has an answer; the second still waits for the picker.
        assertEquals(listOf<Array<Uri>?>(null), answers)

        val picker = shadowOf(activity()).nextStartedActivityForResult
        assertEquals("image/*", picker.intent.type)
        val picked = Uri.parse("content://media/photo/7")
        // A RESULT_OK with one data URI must reach the waiting callback as a one-element array.
        shadowOf(activity()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), answers.last())
    }
}
