package ch.miralin.fleet.ui

import android.content.Context
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Without document-start scripts the WebView first loads /login; once that page has loaded, this
 * client runs [initScript] and opens [startRoute], once. Links off [WEB_HOST] open outside the app.
 */
class FleetWebViewClient(
    private val ctx: Context,
    supportDocStart: Boolean,
    private val initScript: String,
    private val startRoute: String,
) : WebViewClient() {

    // With document-start support the WebView already opened the start route itself.
    private var started = supportDocStart

    override fun onPageFinished(view: WebView, url: String?) {
        if (started) return
        started = true
        view.evaluateJavascript(initScript, null)
        view.loadUrl(WEB_BASE + startRoute)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        if (request.url.host == WEB_HOST) return false
        ctx.startActivity(Intent(Intent.ACTION_VIEW, request.url))
        return true
    }
}
