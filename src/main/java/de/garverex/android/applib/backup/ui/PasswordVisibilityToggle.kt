/*
 * Draws an icon button that flips the shared visibleState. The icon follows the current state:
 * visibilityOff while the password is shown, and visibility while it is masked.
 */
package de.garverex.android.applib.backup.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import resources.R

/**
 * Reads the current flag and writes back its negation, so each tap alternates between shown and
 * hidden.
 */
private fun toggleVisibility(visibleState: MutableState<Boolean>) {
    BackupDumpRestoreActivity.setPasswordVisible(
        visibleState,
        !BackupDumpRestoreActivity.isPasswordVisible(visibleState)
    )
}

/**
 * Toggle for password visibility.
 */
internal class PasswordVisibilityToggle(
    private val visibleState: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val icon: Painter =
            if (BackupDumpRestoreActivity.isPasswordVisible(visibleState)) {
                painterResource(R.drawable.visibilityOff)
            } else {
                painterResource(id = R.drawable.visibility)
            }

        IconButton(onClick = { toggleVisibility(visibleState) }, content = PasswordVisibilityIcon(icon))
    }
}
