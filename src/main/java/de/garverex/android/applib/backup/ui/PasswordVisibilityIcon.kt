/*
 * Wraps a painter as an Icon for an IconButton's content. With contentDescription set to null,
 * accessibility services get no text for it.
 */
package de.garverex.android.applib.backup.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter

/**
 * Icon for password visibility.
 */
internal class PasswordVisibilityIcon(
    private val icon: Painter
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(icon, contentDescription = null)
    }
}
