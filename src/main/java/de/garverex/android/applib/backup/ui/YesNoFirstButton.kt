/*
 * Renders the yes button of a yes/no dialog: a text button that calls onYes on each click,
 * labelled by YesNoFirstButtonLabel with the same activity.
 */
package de.garverex.android.applib.backup.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * First button ("yes") for YesNoDialog.
 */
internal class YesNoFirstButton(
    private val onYes: () -> Unit,
    private val activity: BackupDumpRestoreActivity
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(onClick = { invokeAction(onYes) }, content = YesNoFirstButtonLabel(activity))
    }

    companion object {
        private fun invokeAction(onYes: () -> Unit) {
            onYes()
        }
    }
}
