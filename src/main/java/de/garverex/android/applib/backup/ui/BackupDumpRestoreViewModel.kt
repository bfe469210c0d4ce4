/*
 * Keeps the list of backup dumps as observable UI state and emits restore progress as one-off
 * events. The dump source supplies the list and deletes entries, and the repository performs
 * restores. Both actions apply to the entries whose isChecked flag is set. The list is loaded once
 * at construction and can be reloaded later. The state flow exposes the current list read-only,
 * and the events flow carries the Idle and Finished steps of each restore.
 */
package de.garverex.android.applib.backup.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import backup.dump.BackupDumpUiState
import backup.dump.BackupDump
import backup.dump.BackupDumpSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import app.backup.BackupRepository
import app.backup.BackupResult
import java.util.concurrent.CancellationException

class BackupDumpRestoreViewModel(private val backupLoader: BackupDumpSource,
                                 private val backupProvider: BackupRepository) : ViewModel() {

    companion object {
        /**
         * The factory captures both dependencies so that the ViewModel machinery can build the
         * instance with constructor arguments.
         */
        fun factory(backupLoader: BackupDumpSource, backupProvider: BackupRepository) : ViewModelProvider.Factory = viewModelFactory {
            initializer {
                BackupDumpRestoreViewModel(backupLoader, backupProvider)
            }
        }
    }

    private val backupsState: MutableStateFlow<BackupDumpUiState> = MutableStateFlow(BackupDumpUiState())
    val state: StateFlow<BackupDumpUiState> = backupsState.asStateFlow()
    /**
     * A Channel created with no arguments is a rendezvous channel, so each send suspends until a
     * collector receives. Because receiveAsFlow is used, each event reaches only one collector.
     */
    private val eventChannel: Channel<RestoreState> = Channel()
    val events: Flow<RestoreState> = eventChannel.receiveAsFlow()

    init {
        loadBackups()
    }

    fun getSelectedBackups(): List<BackupDump> {
        return backupsState.value.currentBackups.filter { item -> item.isChecked }
    }

    /**
     * Only entries whose deletion reports true are dropped, and a failed delete leaves the entry
     * in the list. For example, if three entries are checked and one delete fails, that entry
     * stays and is still checked.
     */
    fun removeSelectedBackups() {
        val newList = backupsState.value.currentBackups.toMutableList()
        backupsState.value.currentBackups.forEach { item ->
            if (item.isChecked) {
                if (backupLoader.deleteBackup(item)) {
                    newList.remove(item)
                }
            }
        }
        // A fresh state object is assigned, so collectors of state see the change.
        backupsState.value = BackupDumpUiState(newList)
    }

    fun loadBackups() {
        // Newest-first order relies on dateCreated growing with later backups; an empty load yields an
        // empty registry.
        val newList = backupLoader.listBackups().sortedByDescending { it.dateCreated }
        backupsState.value = BackupDumpUiState(newList)
    }

    /**
     * The first checked entry is the one restored, even if several are checked. If no entry is
     * checked, first throws NoSuchElementException before anything is launched.
     */
    fun restore(password: String? = null) {
        val invoke = backupsState.value.currentBackups.first { item ->
            item.isChecked
        }
        viewModelScope.launch(Dispatchers.IO) {
            // Idle goes out before the query, so a collector can show progress while the
            // repository works on the IO dispatcher.
            eventChannel.send(RestoreState.Idle.INSTANCE)
            val result = backupProvider.queryBackup(invoke.name, password)
            when (result) {
                is BackupResult.Success -> {
                    eventChannel.send(RestoreState.Finished(result))
                }
                is BackupResult.Failure -> {
                    // A failure is still reported as Finished, carrying the failure result, so
                    // collectors must inspect the result to tell the outcomes apart.
                    eventChannel.send(RestoreState.Finished(result))
                    this.cancel(CancellationException(result.error))
                }
            }
        }
    }
}
