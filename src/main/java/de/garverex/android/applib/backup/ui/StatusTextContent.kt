/*
 * Draws the held status string with Text in a dialog text slot; the string is fixed when the
 * object is built, so different text needs a new instance.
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
private class StatusTextContent(
    private val text: String
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, changed: Int) {
        // This jumps to the group end only when the low two bits of changed read 0b10 during a
        // skipping pass; for example changed = 0b0000 always redraws the text.
        if (changed and 0b0011 != 0b0010 || !composer.skipping) {
            if (isTraceInProgress()) traceEventStart(-1278125747, changed, -1, "de.garverex.android.applib.backup.ui.BackupDumpRestoreActivity.NextDialog.<anonymous> (BackupDumpRestoreActivity.kt:615)")
            invokeComposable(composer, changed) { Text(text = text) }
            if (isTraceInProgress()) traceEventEnd()
        } else {
            composer.skipToGroupEnd()
        }
    }
}
