/*
 * Renders a text button that calls the supplied onDismiss callback on each click. Its label comes
 * from PasswordCancelButtonLabel, built with the same activity.
 */
package de.garverex.android.applib.backup.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Cancel button for password dialog.
 */
internal class PasswordCancelButton(
    private val onDismiss: () -> Unit,
    private val activity: BackupDumpRestoreActivity
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(onClick = { invokeAction(onDismiss) }, content = PasswordCancelButtonLabel(activity))
    }

    companion object {
        private fun invokeAction(onDismiss: () -> Unit) {
            onDismiss()
        }
    }
}
