/*
 * Hosts the backup dump and restore screen as a Compose activity, with its view model created
 * lazily through ViewModelLazy from the activity's own ViewModelStore and creation extras. The
 * nested function classes are composable bodies: one draws the whole screen, and the others supply
 * a dialog's title, message and confirm button. Each body follows the same pattern. It runs its
 * content inside optional trace events, or skips its group when nothing changed. The confirm
 * button's label is chosen from the intent extra that started the activity.
 */
package de.garverex.android.applib.backup.ui

import androidx.activity.ComponentActivity
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras

class BackupDumpRestoreActivity : ComponentActivity() {

    /**
     * The view model is built on first access. It comes from the activity's ViewModelStore, so the
     * same instance is returned while that store holds it. Null explicit extras make the extras
     * provider fall back to the activity's defaults.
     */
    private val viewModel: BackupDumpRestoreViewModel by ViewModelLazy(BackupDumpRestoreViewModel::class, ViewModelStoreProvider(this), this::factory, CreationExtrasProvider(null, this))

    // Button of the yes/no dialog that invokes the given callback when clicked.
    class YesNoDialogContent(private val onDismiss: () -> Unit,
                             private val activity: BackupDumpRestoreActivity) :
        (Composer, Int) -> Unit {

        override fun invoke(composer: Composer, changed: Int) {
            // The body is skipped only when the low two bits of changed equal 2 and the composer
            // is skipping. For example, changed 6 while skipping jumps to the group end, and
            // changed 0 always recomposes.
            if (changed and 3 != 2 || !composer.skipping) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -1204735874,
                        changed,
                        -1,
                        "de.garverex.android.applib.backup.ui.BackupDumpRestoreActivity.YesNoDialog.<anonymous> (BackupDumpRestoreActivity.kt:502)"
                    )
                }
                // Keying remember on onDismiss keeps one click lambda across recompositions until
                // a different callback is passed in.
                val onClick = remember(onDismiss) { { onDismiss() } }
                TextButton(
                    onClick = onClick
                ) {
                    // A reset extra selects the reset label and a restore extra selects the
                    // restore label. Any other value, including an absent extra, for which
                    // getStringExtra returns null, throws IllegalStateException during
                    // composition.
                    val label = when (activity.intent.getStringExtra(BackupDumpRestoreContract.INTENT_EXTRA)) {
                        BackupDumpRestoreContract.INTENT_EXTRA_RESET -> RESET_BUTTON_LABEL_ID
                        BackupDumpRestoreContract.INTENT_EXTRA_RESTORE -> RESTORE_BUTTON_LABEL_ID
                        else -> throw IllegalStateException("Not expecting $RESTORE")
                    }
                    Text(text = stringResource(label))
                }
                // The end event is emitted under the same tracing check as the start, so start and
                // end events stay paired.
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                // Skipping leaves the previously composed content of this group in place.
                composer.skipToGroupEnd()
            }
        }
    }

    // Title text of the yes/no dialog.
    class YesNoTitleText(private val text: String) :
        (Composer, Int) -> Unit {

        override fun invoke(composer: Composer, changed: Int) {
            if (changed and 3 != 2 || !composer.skipping) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -2020783104,
                        changed,
                        -1,
                        "de.garverex.android.applib.backup.ui.BackupDumpRestoreActivity.YesNoDialog.<anonymous> (BackupDumpRestoreActivity.kt:484)"
                    )
                }
                // The title string is fixed at construction, so a new title needs a new instance.
                Text(text = text)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    }

    // Message text of the yes/no dialog.
    class YesNoMessageText(private val text: String) :
        (Composer, Int) -> Unit {

        override fun invoke(composer: Composer, changed: Int) {
            if (changed and 3 != 2 || !composer.skipping) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        1866160577,
                        changed,
                        -1,
                        "de.garverex.android.applib.backup.ui.BackupDumpRestoreActivity.YesNoDialog.<anonymous> (BackupDumpRestoreActivity.kt:487)"
                    )
                }
                // The message string is fixed at construction, like the title.
                Text(text = text)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    }

    // Screen content set in onCreate.
    class OnCreateContent(private val activity: BackupDumpRestoreActivity) :
        (Composer, Int) -> Unit {

        override fun invoke(composer: Composer, changed: Int) {
            if (changed and 3 != 2 || !composer.skipping) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        827398449,
                        changed,
                        -1,
                        "de.garverex.android.applib.backup.ui.BackupDumpRestoreActivity.onCreate.<anonymous>.<anonymous> (BackupDumpRestoreActivity.kt:131)"
                    )
                }
                // All screen drawing is delegated to the activity, and this wrapper only adds the
                // skip and trace handling.
                activity.renderBackupDumpRestoreScreen()

                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    }

    class ViewModelStoreProvider(private val owner: ComponentActivity) :
        Function0<ViewModelStore> {

        override fun invoke(): ViewModelStore {
            return owner.viewModelStore
        }
    }

    // Uses the explicit extras if given, otherwise the activity's default creation extras.
    class CreationExtrasProvider(private val explicit: Function0<CreationExtras>?,
                                 private val owner: ComponentActivity) :
        Function0<CreationExtras> {

        override fun invoke(): CreationExtras {
            // An explicit provider wins only if it is present; otherwise the activity defaults are
            // used.
            explicit?.invoke()?.let {
                return it
            }
            return owner.defaultViewModelCreationExtras
        }
    }
}
