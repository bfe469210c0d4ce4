/*
 * Supplies the button of the next dialog as a composable lambda. It builds a TextButton whose
 * click calls onDismiss and whose content is a remembered inner lambda showing the next-button
 * string. The outer lambda and the inner content each run their own skip check against their own
 * changed flags, so the label can be skipped even when the button is drawn again.
 */
package de.garverex.android.applib.backup.ui


import de.garverex.android.map.R
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
// Button of BackupDumpRestoreActivity.NextDialog()
private class NextDialogContent(
    private val onDismiss: () -> Unit,
    private val activity: BackupDumpRestoreActivity
) : Function2<Composer, Int, Unit> {

    override fun invoke(c: Composer, changed: Int) {
        if (changed and 0b0011 != 0b0010 || !c.skipping) {
            if (isTraceInProgress()) traceEventStart(101537233, changed, -1, "de.garverex.android.applib.backup.ui.BackupDumpRestoreActivity.NextDialog.<anonymous> (BackupDumpRestoreActivity.kt:621)")
            invokeComposable(c, changed) {
            // rememberComposableLambda keeps one lambda instance across recompositions under this
            // key and updates its body, so TextButton does not receive a new content object on
            // each pass.
            val confirmButton = rememberComposableLambda(-535638092, true, { _: RowScope, buttonComposer: Composer, buttonChanged: Int ->
                if (buttonChanged and 0b0001_0001 != 0b0001_0000 || !buttonComposer.skipping) {
                    if (isTraceInProgress()) traceEventStart(-535638092, buttonChanged, -1, "de.garverex.android.applib.backup.ui.BackupDumpRestoreActivity.NextDialog.<anonymous>.<anonymous> (BackupDumpRestoreActivity.kt:622)")
                    // The label is looked up through the activity every time this content is
                    // composed.
                    invokeComposable(buttonComposer, buttonChanged) { Text(text = activity.getString(R.string.nextButton)) }
                    if (isTraceInProgress()) traceEventEnd()
                } else {
                    buttonComposer.skipToGroupEnd()
                }
            })
            // Pressing the button calls onDismiss directly; no other action is attached to it
            // here.
            TextButton(onDismiss, content = confirmButton as @Composable RowScope.() -> Unit)
            }
            if (isTraceInProgress()) traceEventEnd()
        } else {
            c.skipToGroupEnd()
        }
    }
}
