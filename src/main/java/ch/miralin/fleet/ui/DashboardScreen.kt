/*
 * Renders the fleet dashboard: a header with refresh and sign-out, an optional update banner, four
 * KPI cards and the list of in-progress orders. DashboardScreen keeps its state in remembered
 * Compose variables, and three LaunchedEffect blocks run on first composition to load data through
 * reload, register the messaging token and check for an update. reload writes overview, orders,
 * error and loading, and each recomposition picks spinner, error with retry, or content from them.
 * Kpi and OrderRow are stateless cards fed from that state; an order's late flag comes from
 * matching its id against the overview's late_orders.
 */
package ch.miralin.fleet.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ch.miralin.fleet.core.ApiClient
import ch.miralin.fleet.core.FcmRegisterRequest
import ch.miralin.fleet.core.OrderRowDto
import ch.miralin.fleet.core.OverviewDto
import ch.miralin.fleet.core.UpdateCheck
import ch.miralin.fleet.ui.theme.brand
import ch.miralin.fleet.ui.theme.success
import ch.miralin.fleet.ui.theme.textMain
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/** Tableau de bord — KPI live + commandes en cours.
 *  Chargé au lancement ; bouton de rechargement. */
@Composable
fun DashboardScreen(onManageOrders: () -> Unit, onLoggedOut: () -> Unit) {
    // loading starts true so the first frame shows the spinner before the reload coroutine has
    // run.
    var loading by remember { mutableStateOf(true) }
    var overview by remember { mutableStateOf<OverviewDto?>(null) }
    var orders by remember { mutableStateOf<List<OrderRowDto>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    // Mise à jour proposée seulement si le versionCode distant dépasse 16.
    var update by remember { mutableStateOf<UpdateCheck.AppVersion?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // reload captures the remembered state and launches each load in the composition scope, which
    // is cancelled when the screen leaves composition.
    fun reload() {
        loading = true; error = null
        scope.launch {
            try {
                // If overview() throws, control jumps to the catch and the orders request is
                // skipped, so both overview and orders keep their previous values.
                overview = ApiClient.api.overview()
                // Commandes en cours : un échec ici donne une liste vide.
                orders = runCatching { ApiClient.api.orders("in_progress").orders }.getOrDefault(emptyList())
            } catch (_: Exception) {
                // Because an earlier overview survives a failure, this message is shown only when
                // no overview has loaded yet; otherwise the old figures stay on screen.
                error = "Chargement impossible"
            } finally { loading = false }
        }
    }

    // Keyed on Unit, this runs once each time the screen enters composition, not on recomposition.
    LaunchedEffect(Unit) { reload() }

    // Enregistre le token FCM auprès du backend. Best-effort : les erreurs sont ignorées.
    LaunchedEffect(Unit) {
        runCatching {
            // await suspends until the Play Services token task completes; any failure here or in
            // the request is swallowed by runCatching.
            val token = FirebaseMessaging.getInstance().token.await()
            ApiClient.api.fcmRegister(FcmRegisterRequest(token))
        }
    }

    LaunchedEffect(Unit) {
        val latest = UpdateCheck.latest()
        // The threshold 16 matches the build number printed in the footer, so a remote versionCode
        // of 17 shows the banner while 16 or a null result hides it.
        update = if (latest != null && latest.versionCode > 16) latest else null
    }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        // Header
        Row(
            Modifier.fillMaxWidth().background(brand).padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title column all leftover width, pushing both buttons to the
            // right edge.
            Column(Modifier.weight(1f)) {
                Text("SLP Fleet", color = Color.White, style = MaterialTheme.typography.titleLarge)
                // The fleet name line appears only after an overview with a summary has loaded.
                val fleet = overview?.summary?.fleet_name
                if (fleet != null) Text(fleet, color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.bodySmall)
            }
            TextButton(onClick = { reload() }) { Text("Actualiser", color = Color.White) }
            // Firebase sign-out happens before onLoggedOut, so the caller navigates with the
            // session already cleared.
            TextButton(onClick = {
                Firebase.auth.signOut()
                onLoggedOut()
            }) { Text("Déconnexion", color = Color.White) }
        }

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        ) {
            // Bandeau de mise à jour (masqué si aucune mise à jour)
            update?.let { u ->
                Card(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp).clickable {
                        // Opens the update URL in whichever app handles ACTION_VIEW for it.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u.url)))
                    },
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
                ) {
                    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("⬆️", fontSize = 22.sp)
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text(
                                "Mise à jour ${u.versionName} disponible",
                                style = MaterialTheme.typography.titleSmall,
                                color = MaterialTheme.colorScheme.onPrimaryContainer,
                            )
                            // With no release notes, the second line prompts the user to tap
                            // instead.
                            Text(
                                u.notes ?: "Toucher pour télécharger",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onPrimaryContainer,
                            )
                        }
                    }
                }
            }

            // The spinner covers only the first load; on refresh, overview is already set, so the
            // old content stays visible while loading is true.
            if (loading && overview == null) {
                Box(Modifier.fillMaxWidth().padding(48.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (error != null && overview == null) {
                // The branch condition has already checked that error is not null.
                Text(error!!, color = MaterialTheme.colorScheme.error)
                Spacer(Modifier.height(8.dp))
                Button(onClick = { reload() }) { Text("Réessayer") }
            } else {
                // s can be null here, so each KPI below falls back to 0 or a dash.
                val s = overview?.summary
                // KPI principaux (toute la largeur, sans défilement horizontal)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    Kpi(Modifier.weight(1f), "${s?.orders_in_progress ?: 0}", "En cours", brand)
                    Kpi(Modifier.weight(1f), "${s?.orders_delivered_today ?: 0}", "Livrées auj.", success)
                }
                Spacer(Modifier.height(12.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    Kpi(Modifier.weight(1f), "${s?.drivers_online ?: 0}", "Livreurs en ligne", brand,
                        sub = "${s?.drivers_on_delivery ?: 0} en course")
                    // toInt drops any fractional part, so a fractional average such as 12.9 shows
                    // as 12; a missing average shows the dash.
                    Kpi(Modifier.weight(1f), s?.avg_delivery_time_min?.toInt()?.toString() ?: "—", "Temps moyen (min)", textMain)
                }

                Spacer(Modifier.height(24.dp))
                // A set gives a cheap lookup per row; it is empty when overview or late_orders is
                // null, and then no row gets the clock.
                val lateIds = overview?.late_orders?.map { it.id }?.toSet() ?: emptySet()
                Text("Commandes en cours (${orders.size})", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                if (orders.isEmpty()) {
                    Text("Aucune commande en cours.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                } else {
                    // Every row calls the same onManageOrders callback without passing its order.
                    orders.forEach { OrderRow(it, lateIds.contains(it.id), onClick = onManageOrders) }
                }
                Spacer(Modifier.height(24.dp))
            }
            Spacer(Modifier.height(16.dp))
            // The version label is fixed text, so it must be kept in step with the update
            // threshold above.
            Text(
                "v2.0.5 · build 16",
                Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Card width comes from the caller's modifier; here each card gets weight 1f, so the two cards in
 * a row split its width equally. value arrives pre-formatted, and the sub line is drawn only when
 * sub is given.
 */
@Composable
private fun Kpi(modifier: Modifier, value: String, label: String, color: Color, sub: String? = null) {
    Card(modifier = modifier) {
        Column(Modifier.padding(16.dp)) {
            Text(value, style = MaterialTheme.typography.headlineMedium, color = color)
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            if (sub != null) Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        }
    }
}

@Composable
private fun OrderRow(o: OrderRowDto, late: Boolean, onClick: () -> Unit) {
    // The whole card is clickable, not just the chevron.
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable { onClick() }) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // A null or blank customer name falls back to the order id, e.g. "#42".
                Text(o.customer_name?.takeIf { it.isNotBlank() } ?: "#${o.id}",
                    fontWeight = FontWeight.SemiBold)
                val who = o.driver_name?.takeIf { it.isNotBlank() } ?: "⚠️ sans livreur"
                // listOfNotNull drops a null status, so the line becomes just the driver text with
                // no trailing separator.
                Text(listOfNotNull(who, o.status).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The late clock sits before the chevron, and its spacer is added only when the clock
            // is shown.
            if (late) {
                Text("⏱", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.width(6.dp))
            }
            Text("›", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
