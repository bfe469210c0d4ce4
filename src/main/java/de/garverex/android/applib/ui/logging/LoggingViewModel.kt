/*
 * Backs a logging screen by loading stored log text into LiveData, writing file metadata into log
 * storage, and turning log files into shareable URIs. Save, share and error results go out as
 * one-shot events on a channel, exposed as a flow, rather than as retained state. Permission
 * results are passed to a helper whose state is exposed unchanged.
 */
package de.garverex.android.applib.ui.logging


import de.garverex.android.map.R
import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.util.FileMetadataHeaders
import app.util.FileNames
import permissions.PermissionHelper
import logs.LogStorage
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

class LoggingViewModel (application: Application): AndroidViewModel (application) {
    /**
     * A default Channel holds no buffered elements, so each send suspends in its coroutine until a
     * collector of events receives it; receiveAsFlow hands each event to only one collector.
     */
    private val _events = Channel<LoggingEvent>()
    val events = _events.receiveAsFlow()

    sealed class LoggingEvent {
        data class OnLogSaved (val success: Boolean) : LoggingEvent ()
        data class OnLogShared (val logUris: List<Uri>) : LoggingEvent ()
        data class OnLogError (val type: String) : LoggingEvent ()
    }

    private val _logText = MutableLiveData<String?>()

    val logText: LiveData<String?> get() = _logText

    private val _permissionState = PermissionHelper ()
    val permissionState = _permissionState.state

    /**
     * Each event is sent from its own viewModelScope coroutine, so callers never suspend and
     * pending sends are cancelled when the ViewModel is cleared.
     */
    private fun logSaved (success: Boolean) = viewModelScope.launch {
        _events.send( LoggingEvent.OnLogSaved (success))
    }

    private fun logShared (logUris: List<Uri>) = viewModelScope.launch {
       _events.send (LoggingEvent.OnLogShared (logUris))
    }

    private fun notifyError (type: String) = viewModelScope.launch {
        _events.send (LoggingEvent.OnLogError (type))
    }

    /**
     * A null byteLimit is passed through to LogStorage unchanged; the result replaces logText on
     * viewModelScope's dispatcher.
     */
    fun createLog (byteLimit: Int?) = viewModelScope.launch {
        _logText.value = readLog (byteLimit)
    }

    private fun readLog (byteLimit: Int?): String {
        return LogStorage.readLogEntries (byteLimit)
    }

    fun onPermissionResult (permission: String, granted: Boolean) {
        viewModelScope.launch {
            _permissionState.update (permission, granted)
        }
    }

    /**
     * Metadata is written only for a non-null, non-empty logFiles list, but success still reflects
     * whether any log file exists; a null filePrefix gives the name "log_null_filesMetadata".
     */
    fun saveLogMetadata (filePrefix: String? = "", logFiles: ArrayList<String>? = ArrayList(),
                         directories2Ignore: Set<String> = emptySet(), notify: Boolean = true) {
        logFiles?.takeIf { it.isNotEmpty () }?.let {
            val metadata = FileNames.collectFileMetadata (FileMetadataHeaders (
                getStringById (R.string.filename),
                getStringById (R.string.dateCreated),
                getStringById (R.string.dateModified),
                getStringById (R.string.dateReferencing),
            ), it, directories2Ignore, getStringById (R.string.metadataLabel))
            LogStorage.writeMetadata (getApplication(), "log_${filePrefix}_filesMetadata", metadata)
        }

        val success = LogStorage.hasLogFile (getApplication())

        if (notify)
            logSaved (success)
    }

    fun shareLogs () {
        // Without a log file LogStorage returns an empty list, which falls through to the share
        // error.
        val logUris = LogStorage.logFiles (getApplication())!!.map {
            FileNames.getFileProviderUri (getApplication (), it)
        }

        // An empty URI list is reported as an error tagged SHARE instead of a share event.
        if (logUris.isNotEmpty())
            logShared (logUris)

        else
            notifyError (SHARE)
    }

    private fun getStringById (id: Int): String {
        return getApplication<Application> ().getString (id)
    }

    companion object {
        const val SHARE = "share"
    }
}
