package ch.miralin.fleet.ui

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import ch.miralin.fleet.core.ApiClient

const val WEB_BASE = "https://portal.example"
const val WEB_HOST = "portal.example"

private val TABS = listOf(
    FleetTab("Bord", "📊", "/dashboard"),
    FleetTab("Carte", "🗺️", "/map"),
    FleetTab("Programmées", "🕒", "/scheduled"),
    FleetTab("Chat", "💬", "/chat"),
    FleetTab("Livreurs", "🛵", "/drivers"),
)

/** Shell avec barre de nav Material 3. Onglet 0 = Bord natif (Kotlin) ; les autres onglets réutilisent
 *  la page web du dashboard, chargée UNE seule fois puis basculée côté web. Mémorisé sur le
 *  seul [tab] + verrou, et retour Android = historique web / Bord. */
@Composable
fun FleetHomeScreen(onLoggedOut: () -> Unit) {
    val tab = remember { mutableIntStateOf(0) }
    val webStarted = remember { mutableStateOf(false) }           // le WebView n'est créé qu'une fois
    val webRef = remember { arrayOfNulls<WebView>(1) }            // dernière instance vivante du WebView
    // Token auth natif → injecté dans le WebView AVANT le 1er chargement (slp_fleet_native_token).
    // En attendant = null (pas de WebView) ; en cas d'échec = "" (login web normal).
    val nativeToken = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        // null means still loading. A failed call becomes "" so the WebView still loads and falls
        // back to the web login.
        nativeToken.value = runCatching { ApiClient.api.webToken().token }.getOrNull().orEmpty()
    }

    // Sélecteur de fichiers pour <input type=file> du WebView.
    // Le retour est renvoyé au callback que le WebView attend.
    val callbackRef = remember { arrayOfNulls<ValueCallback<Array<Uri>>>(1) }
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        callbackRef[0]?.onReceiveValue(uris.toTypedArray())
        // The callback is cleared after use so a later result cannot reach a callback that was
        // already answered.
        callbackRef[0] = null
    }

    // Bascule côté WEB quand on quitte le Bord : on injecte la nav SPA (slpNativeGo) — le WebView ne
    // se recharge pas. Au premier passage, on crée la vue sur la bonne page.
    LaunchedEffect(tab.intValue) {
        val i = tab.intValue
        if (i != 0) {
            // The first visit to a web tab only creates the WebView, which already opens on that
            // tab's route. Later visits switch pages inside the loaded page, so it never reloads.
            if (!webStarted.value) webStarted.value = true else goWeb(webRef, TABS[i].route)
        }
    }
    // Intercepter le retour du TÉLÉPHONE tant qu'on est sur un AUTRE onglet : revenir en arrière
    // dans l'historique du webview, sinon → Bord. Sinon (onglet Bord) on laisse le système gérer.
    BackHandler(enabled = tab.intValue != 0) {
        val wv = webRef[0]
        // Back first walks the web history, and only then returns to the native tab.
        if (wv != null && wv.canGoBack()) wv.goBack() else tab.intValue = 0
    }

    Scaffold(bottomBar = {
        NavigationBar {
            TABS.forEachIndexed { i, t ->
                NavigationBarItem(
                    selected = tab.intValue == i,
                    onClick = { tab.intValue = i },
                    icon = { Text(t.icon, fontSize = 18.sp) },
                    label = { Text(t.label, fontSize = 10.sp, maxLines = 1, softWrap = false) },
                    alwaysShowLabel = true,
                )
            }
        }
    }) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            // This is true once the fetch has finished, even if it failed.
            val tokenLoaded = nativeToken.value != null
            // WebView partagé (créé UNE fois ; le 1er chargement inclut le token natif injecté via
            // documentStart). Gardé composé même sur l'onglet Bord pour ne pas être recréé.
            if (webStarted.value && tokenLoaded) {
                val token = nativeToken.value.orEmpty()
                // The WebView can be created while the native tab 0 is showing, so it starts on
                // tab 1's route instead of tab 0's.
                val startRoute = TABS[if (tab.intValue == 0) 1 else tab.intValue].route
                AndroidView(
                    factory = { ctx ->
                        WebView(ctx).apply {
                            // This keeps the live instance for goWeb and the back handler.
                            // onRelease clears it.
                            webRef[0] = this
                            settings.apply {
                                javaScriptEnabled = true
                                domStorageEnabled = true
                                useWideViewPort = true
                                loadWithOverviewMode = true
                                // Cache HTTP normal.
                                cacheMode = WebSettings.LOAD_DEFAULT
                            }
                            val initScript = buildString {
                                append("try{")
                                // The token is written only when non-empty. The app flag is always
                                // set. The try/catch keeps a storage error from breaking the
                                // page's own scripts.
                                if (token.isNotEmpty()) append("localStorage.setItem('slp_fleet_native_token','").append(token).append("');")
                                append("localStorage.setItem('slp_fleet_app','1');}catch(e){}")
                            }
                            // documentStart = injecté sur chaque nouvelle page, avant que son JS s'exécute ;
                            // restreint à l'origine Fleet.
                            val supportDocStart = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
                            // The script runs before page scripts on every page load, but only for
                            // the WEB_BASE origin.
                            if (supportDocStart) WebViewCompat.addDocumentStartJavaScript(this, initScript, setOf(WEB_BASE))
                            // Sans doc-start : on charge d'abord la page de login ; le client reçoit le script
                            // et la vraie route.
                            webViewClient = FleetWebViewClient(ctx, supportDocStart, initScript, startRoute)
                            webChromeClient = FleetWebChromeClient(callbackRef, filePicker, ctx)
                            // Without document-start support, /login loads first, and
                            // FleetWebViewClient later injects the script and opens startRoute.
                            loadUrl(WEB_BASE + if (supportDocStart) startRoute else "/login")
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    // Libéré : on décroche la référence et on détruit le WebView.
                    onRelease = { wv -> webRef[0] = null; wv.destroy() },
                )
            }
            // Chargement des autres onglets (web), visible tant que le WebView n'est pas posé.
            if (tab.intValue != 0 && (!tokenLoaded || !webStarted.value)) {
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            }

            // Bord natif par-dessus le WebView
            if (tab.intValue == 0) {
                // The opaque background hides the WebView, which stays composed underneath.
                Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
                    DashboardScreen(
                        onManageOrders = { tab.intValue = 1 },
                        onLoggedOut = onLoggedOut,
                    )
                }
            }
        }
    }
}

/** Injecte la navigation SPA dans le WebView (via window.slpNativeGo exposé par le code web Fleet),
 *  au lieu de recharger l'URL. Repli : location.replace. */
private fun goWeb(webRef: Array<WebView?>, route: String) {
    // Does nothing if the WebView is not created yet or has been released.
    val wv = webRef[0] ?: return
    // The route is placed inside single quotes, so a route must never contain a quote.
    val js = "(function(p){if(window.slpNativeGo){window.slpNativeGo(p)}else{location.replace('$WEB_BASE'+p)}})('$route')"
    wv.evaluateJavascript(js, null)
}
