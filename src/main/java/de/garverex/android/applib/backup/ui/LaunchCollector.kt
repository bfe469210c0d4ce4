/*
 * Launches a coroutine in the given scope that collects the view model's restore events and maps
 * each one onto UI state: the restore dialog flag, a snackbar message or the password dialog flag.
 * Each call to invoke starts another collector that lives as long as the scope.
 */
package de.garverex.android.applib.backup.ui


import de.garverex.android.map.R
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import app.backup.BackupResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
// Follows the restore state of BackupDumpRestoreActivity.BackupDumpRestoreScreen() and reports results
private class LaunchCollector(
    private val scope: CoroutineScope,
    private val activity: BackupDumpRestoreActivity,
    private val snackbarHostState: SnackbarHostState,
    private val restoreDialogShown: MutableState<Boolean>,
    private val passwordDialogShown: MutableState<Boolean>
) {
    operator fun invoke() {
        // collectLatest cancels the handling of an earlier event when a new one arrives, so a
        // showSnackbar call still waiting for dismissal is cut short by the next state.
        scope.launch { activity.viewModel.events.collectLatest { state ->
                when (state) {
                    is RestoreState.Idle -> restoreDialogShown.value = true
                    is RestoreState.Finished -> {
                        restoreDialogShown.value = false
                        // Finished hides the restore dialog before the result is reported, so the
                        // snackbar or password dialog appears without it.
                        when (val result = state.result) {
                            is BackupResult.Success -> { snackbarHostState.showSnackbar(activity.getString(R.string.restoreSuccess)) }
                            is BackupResult.Failure -> {
                                // A wrong password asks for the password instead of showing the error
                                if (result.error.contains("Wrong Password for file")) {
                                    passwordDialogShown.value = true
                                } else {
                                    // Any other failure shows its error text as is; showSnackbar
                                    // suspends until the snackbar is dismissed or a newer event
                                    // cancels this block.
                                    snackbarHostState.showSnackbar(result.error)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
