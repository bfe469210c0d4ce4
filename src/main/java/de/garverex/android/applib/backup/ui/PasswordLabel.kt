/*
 * Renders the button label of the password dialog as a composable lambda over the button's row,
 * reading the label string through the activity. Unlike the other text slots, it calls Text with
 * every parameter written out and passes the composer and flag words itself.
 */
package de.garverex.android.applib.backup.ui


import de.garverex.android.map.R
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
// Button label of BackupDumpRestoreActivity.PasswordDialog()
private class PasswordLabel(
    private val activity: BackupDumpRestoreActivity
) : Function3<RowScope, Composer, Int, Unit> {

    override fun invoke(buttonScope: RowScope, c: Composer, changed: Int) {
        // Only bits 0 and 4 count here: changed = 0b0001_0000 on a skipping pass skips the label,
        // while bit 0 set forces it to be drawn.
        if (changed and 0b0001_0001 != 0b0001_0000 || !c.skipping) {
            if (isTraceInProgress()) traceEventStart(-2136305473, changed, -1, "de.garverex.android.applib.backup.ui.BackupDumpRestoreActivity.PasswordDialog.<anonymous>.<anonymous> (BackupDumpRestoreActivity.kt:593)")
            // softWrap = false together with maxLines = 1 and TextOverflow.Clip keeps the label on
            // one line and cuts off any text that does not fit instead of wrapping it.
            Text(text = activity.getString(R.string.passwordLabel), modifier = Modifier, color = Color.Unspecified, fontSize = TextUnit.Unspecified, fontStyle = null, fontWeight = null, fontFamily = null, letterSpacing = TextUnit.Unspecified, textDecoration = null, textAlign = null, lineHeight = TextUnit.Unspecified, overflow = TextOverflow.Clip, softWrap = false, maxLines = 1, minLines = 0, onTextLayout = {  }, style = null, c, 0, 0, 0b0001_1111_1111_1111_1110)
            if (isTraceInProgress()) traceEventEnd()
        } else {
            c.skipToGroupEnd()
        }
    }
}
