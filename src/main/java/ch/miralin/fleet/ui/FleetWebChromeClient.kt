package ch.miralin.fleet.ui

import android.content.Context
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.result.ActivityResultLauncher

/**
 * Answers a page's `<input type=file>`: the page's callback waits in [callbackRef] while
 * [filePicker] runs; FleetHomeScreen hands the picked URIs to it.
 */
class FleetWebChromeClient(
    private val callbackRef: Array<ValueCallback<Array<Uri>>?>,
    private val filePicker: ActivityResultLauncher<String>,
    private val ctx: Context,
) : WebChromeClient() {

    override fun onShowFileChooser(
        view: WebView,
        callback: ValueCallback<Array<Uri>>,
        params: FileChooserParams,
    ): Boolean {
        // A page may ask again before the picker answered: the earlier callback gets null.
        callbackRef[0]?.onReceiveValue(null)
        callbackRef[0] = callback
        filePicker.launch(params.acceptTypes.firstOrNull { it.isNotBlank() } ?: "*/*")
        return true
    }
}
