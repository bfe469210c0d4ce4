/*
 * Shows the held message as plain Text in the dialog's text slot, through a composable lambda that
 * draws again only when its changed flags or the composer call for it.
 */
package de.garverex.android.applib.backup.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit

// Text slot of BackupDumpRestoreActivity.NextDialog()
private class MessageTextContent(
    private val message: String
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, changed: Int) {
        // With changed = 0b0010 on a skipping pass the earlier text is kept; any other pattern in
        // the low two bits, or a composer that is not skipping, draws it again.
        if (changed and 0b0011 != 0b0010 || !composer.skipping) {
            if (isTraceInProgress()) traceEventStart(-1623041492, changed, -1, "de.garverex.android.applib.backup.ui.BackupDumpRestoreActivity.NextDialog.<anonymous> (BackupDumpRestoreActivity.kt:616)")
            invokeComposable(composer, changed) { Text(text = message) }
            if (isTraceInProgress()) traceEventEnd()
        } else {
            composer.skipToGroupEnd()
        }
    }
}
