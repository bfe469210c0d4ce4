/*
 * Draws the button label as a Text holding the activity's cancel string. The RowScope parameter
 * only matches TextButton's content slot and is not used.
 */
package de.garverex.android.applib.backup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import resources.R

/**
 * Label of cancel button for password dialog.
 */
internal class PasswordCancelButtonLabel(
    private val activity: BackupDumpRestoreActivity
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(activity.getString(R.string.cancel))
    }
}
