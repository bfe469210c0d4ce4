/*
 * Renders the password dialog's confirm button. On click it passes the text that getPasswordText
 * yields for the shared passwordState to onPassword, and PasswordLabel supplies its label.
 */
package de.garverex.android.applib.backup.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * OK button for password dialog.
 */
internal class PasswordConfirmButton(
    private val onPassword: (String) -> Unit,
    private val passwordState: MutableState<String>,
    private val activity: BackupDumpRestoreActivity
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(onClick = { confirmPassword(onPassword, passwordState) }, content = PasswordLabel(activity))
    }

    companion object {
        private fun confirmPassword(
            onPassword: (String) -> Unit,
            passwordState: MutableState<String>
        ) {
            // The text is read when the click happens, not at composition, so onPassword receives
            // what was typed up to the click.
            onPassword(BackupDumpRestoreActivity.getPasswordText(passwordState))
        }
    }
}
