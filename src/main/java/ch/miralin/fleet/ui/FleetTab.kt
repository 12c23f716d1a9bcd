package ch.miralin.fleet.ui

/** One entry of the bottom bar: its label, its emoji icon and the web route it opens. */
data class FleetTab(val label: String, val icon: String, val route: String)
