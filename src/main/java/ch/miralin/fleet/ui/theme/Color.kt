/*
 * Fixed ARGB colours; SignInScreen draws its title in brand.
 */
package ch.miralin.fleet.ui.theme

import androidx.compose.ui.graphics.Color

val brand = Color(0xFF1E5EC8)
val success = Color(0xFF1B8A3A)
val textMain = Color(0xFF1C1C1E)
