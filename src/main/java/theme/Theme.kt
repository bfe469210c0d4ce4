/*
 * Compose theme wrapper that picks Material 3's default dark or light colour scheme by the
 * darkTheme flag; it also defines a fixed top-bar colour.
 */
package theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Background of the dump screen's top bar; its titles use onPrimary. */
val ToolbarBackground = Color(0xFF1E4D8C)

@Composable
fun AppTheme(darkTheme: Boolean, dynamicColor: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (darkTheme) darkColorScheme() else lightColorScheme(), content = content)
}
