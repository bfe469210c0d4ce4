/*
 * Draws the yes button's label as a Text with the activity's yes string. The RowScope parameter
 * only matches TextButton's content slot and is unused.
 */
package de.garverex.android.applib.backup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import resources.R

/**
 * First button label ("yes") for YesNoDialog.
 */
internal class YesNoFirstButtonLabel(
    private val activity: BackupDumpRestoreActivity
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(activity.getString(R.string.yes))
    }
}
