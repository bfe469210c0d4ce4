/*
 * Renders the snackbar host of the backup restore screen as a composable lambda, so snackbars
 * queued on the held SnackbarHostState are shown here; the body is drawn again or skipped
 * depending on the changed flags and the composer.
 */
package de.garverex.android.applib.backup.ui

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

// Snackbar host of BackupDumpRestoreActivity.BackupDumpRestoreScreen()
private class ContentLambda(
    private val snackbarHostState: SnackbarHostState
) : Function2<Composer, Int, Unit> {
    override fun invoke(c: Composer, changed: Int) {
        // The body runs unless the low two bits of changed are exactly 0b10 while the composer is
        // skipping; for example changed = 0b0010 on a skipping pass keeps the earlier output,
        // while changed = 0b0011 always recomposes.
        if (changed and 0b0011 != 0b0010 || !c.skipping) {
            if (isTraceInProgress()) traceEventStart(-527485178, changed, -1, "de.garverex.android.applib.backup.ui.BackupDumpRestoreActivity.BackupDumpRestoreScreen.<anonymous> (BackupDumpRestoreActivity.kt:178)")
            invokeComposable(c, changed) { SnackbarHost(hostState = snackbarHostState, modifier = Modifier) }
            if (isTraceInProgress()) traceEventEnd()
        } else {
            c.skipToGroupEnd()
        }
    }
}
