/*
 * Backs a screen for managing locally stored obrovex data by holding one immutable UI state in a
 * StateFlow and replacing it only through copy-based updates. The import summary text is built
 * from the store at construction and rebuilt on refresh or whenever a message or interaction is
 * removed. Deleting takes two steps: an unconfirmed call queues a delete interaction or a no-data
 * message, and a confirmed call clears the layer and the storage. The permission check goes
 * through login, module permission, app version, admin id and schema setup in that order on the
 * given dispatcher, and stops at the first failure with an error message and the error flag.
 */
package de.garverex.android.map.ui

import de.garverex.android.map.R

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import app.cache.ModulePrefs
import app.obrovex.ObrovexStore
import app.net.status.SessionClient
import app.render.ObrovexLayer
import app.util.AppVersions
import app.util.ConnectionManager
import app.util.ConnectionManager.ConnectionMode
import app.util.DateFormats
import org.tinylog.Level
import logging.Logger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.Date
import java.util.UUID

class ObrovexDatamanagementViewModel(
    application: Application,
    private val dao: ObrovexStore
) : AndroidViewModel(application) {

    /**
     * deleteData picks DELETE_WIT_CONFIRM when the store has geonotes and DELETE when it has none.
     */
    enum class DeleteAction {
        DELETE,
        DELETE_WIT_CONFIRM,
    }

    /**
     * The id is what removeInteraction matches on; the type is what addInteraction uses to reject
     * duplicates.
     */
    data class UserInteraction(
        val id: Long,
        val type: DeleteAction
    )

    enum class MessageType {
        SUCCESS, ERROR, NO_DATA, MODAL
    }

    data class UserMessage(
        val id: Long,
        val messageResId: Int,
        val type: MessageType
    )

    /**
     * importInfo starts empty here, but the view model's own instance is always created with a
     * built summary.
     */
    data class ObrovexDatamanagenentUiState(
        val isLoading: Boolean = false,
        val isError: Boolean = false,
        val importInfo: String = "",
        val userInteractions: List<UserInteraction> = emptyList(),
        val userMessages: List<UserMessage> = emptyList()
    )

    /**
     * buildImportInfo runs during construction, so the store is queried as soon as the view model
     * exists; dao is a constructor property and is already set at that point.
     */
    private val mutableUiState = MutableStateFlow(ObrovexDatamanagenentUiState(importInfo = buildImportInfo()))
    val uiState = mutableUiState.asStateFlow()

    private fun buildImportInfo(): String {
        val tsLastUpdate = dao.getLastImportTime(getApplication())
        /**
         * When no obrovex exists at all, only the "none" text is shown and the counts are skipped.
         */
        return if (!dao.hasAnyObrovex(getApplication())) {
            getApplication<Application>().getString(R.string.obrovex_administration_info_none)
        } else {
            // A last-import time of -1 is shown as "---" instead of being formatted as a date.
            val lastUpdate = if(tsLastUpdate == -1L) "---" else DateFormats.formatDate(Date(tsLastUpdate))
            val amountGeonotes = dao.countGeonotes(getApplication())
            // The result has two lines: the label with the date, then the count string, which is
            // given the unsynced count first and the geonote count second.
            val amountUnsynced = dao.countUnsynced(getApplication())
            """${getApplication<Application>().getString(R.string.info_amountofdata_last_feature_update)} $lastUpdate 
                |${getApplication<Application>().getString(R.string.obrovex_administration_info_count, amountUnsynced, amountGeonotes)}""".trimMargin()
        }
    }

    /**
     * With reset every field goes back to its default, including an empty importInfo that is not
     * rebuilt; without it only isError is set, and isLoading keeps its value.
     */
    fun setError(reset: Boolean = false) {
        mutableUiState.update {
            if(reset) it.copy(
                isLoading = false,
                isError = false,
                importInfo = "",
                userInteractions = emptyList(),
                userMessages = emptyList(),
            ) else it.copy(isError = true)
        }
    }

    private fun setLoadingState(isLoading: Boolean) {
        mutableUiState.update { oldState ->
            oldState.copy(isLoading = isLoading)
        }
    }

    fun refreshImportInfo() {
        mutableUiState.update { oldState ->
            oldState.copy(importInfo = buildImportInfo())
        }
    }

    /**
     * update is inline, so the return below leaves this method and skips the state change, which
     * keeps at most one pending interaction per DeleteAction.
     */
    private fun addInteraction(type: DeleteAction) {
        mutableUiState.update { oldState ->
            val exists = oldState.userInteractions.any { it.type == type }
            if(exists) return

            // The id is the high 64 bits of a random UUID, so callers can remove this entry later
            // without knowing its position.
            val id = UUID.randomUUID().mostSignificantBits
            val interaction = UserInteraction(id, type)

            oldState.copy(
                userInteractions = oldState.userInteractions + interaction
            )
        }
    }

    private fun addMessage(resId: Int, type: MessageType) {
        mutableUiState.update { oldState ->
            val exists = oldState.userMessages.any { it.messageResId == resId }
            if(exists) return

            val id = UUID.randomUUID().mostSignificantBits
            val message = UserMessage(id, resId, type)

            oldState.copy(
                userMessages = oldState.userMessages + message
            )
        }
    }

    /**
     * The summary is rebuilt along with the removal, so counts changed by an earlier delete show
     * up once the user dismisses the interaction.
     */
    fun removeInteraction(id: Long) {
        mutableUiState.update { oldState ->
            val updatedList = oldState.userInteractions.filterNot { it.id == id }
            oldState.copy(
                importInfo = buildImportInfo(),
                userInteractions = updatedList
            )
        }
    }

    fun removeMessage(id: Long) {
        mutableUiState.update { oldState ->
            val updatedList = oldState.userMessages.filterNot { it.id == id }
            oldState.copy(
                importInfo = buildImportInfo(),
                userMessages = updatedList
            )
        }
    }

    /**
     * Without confirmation nothing is deleted; the method only queues an interaction or a message
     * for the UI to act on.
     */
    fun deleteData(isConfirmed: Boolean = false) {
        if (isConfirmed) {
            ObrovexLayer.reset()
            dao.cleanupStorage(getApplication())
            // importInfo is not rebuilt here; it updates when this success message is removed.
            addMessage(R.string.local_data_successful_deleted, MessageType.SUCCESS)
        } else {
            // With no obrovex at all, the NO_DATA message reuses the same "none" string that the
            // summary shows.
            if (dao.hasAnyObrovex(getApplication())) {
                val deleteAction =
                    if (dao.hasGeonotes(getApplication())) {
                        DeleteAction.DELETE_WIT_CONFIRM
                    } else {
                        DeleteAction.DELETE
                    }
                addInteraction(deleteAction)
            } else {
                addMessage(R.string.obrovex_administration_info_none, MessageType.NO_DATA)
            }
        }
    }

    fun checkObrovexModulePermission(appId: String, dispatcher: CoroutineDispatcher) {
        val context = getApplication<Application>()
        // The connection mode is switched to ONLINE before the network check, so it stays switched
        // even when no network is available.
        ConnectionManager.setMode(context, appId, ConnectionMode.ONLINE)

        setLoadingState(true)
        // With no network, loading is turned off again and no message is added.
        if (SessionClient.isNetworkAvailable(context)) {
            viewModelScope.launch(dispatcher) {
                try {
                    val conn = ConnectionManager.getInstance()
                    if(!conn.isLoggedIn()) {
                        Logger.log(Level.INFO, "try to login")
                        conn.loginOnline(context, -200)
                    }
                } catch (ex: Throwable) {
                    addMessage(R.string.error_login_general, MessageType.ERROR)
                    setError()
                    return@launch
                }

                // This MODAL message stays in the list after the check finishes, until the UI
                // removes it by id.
                addMessage(R.string.info_checking_permissions, MessageType.MODAL)
                val seePermission = ModulePrefs.canEditModuleWithDialog(
                    context,
                    null,
                    -200,
                    "1174",
                    false
                )
                if (!seePermission) {
                    addMessage(R.string.user_need_mapbender_admin_token_and_module_permission, MessageType.ERROR)
                    setError()
                    return@launch
                }

                // The session is fetched again via getOrLogin; an exception and a null result are
                // both handled as a failed login.
                var conn: SessionClient? = null
                var error = false
                try {
                    conn = ConnectionManager.getInstance().getOrLogin(
                        context,
                        -200
                    )
                } catch (ex: Exception) {
                    error = true
                    Logger.error(ex.message)
                }
                if (error || conn == null) {
                    Logger.error("error login")
                    addMessage(R.string.ngw_login_corruped_data, MessageType.MODAL)
                    setError()
                    return@launch
                }

                // An app version code below 1 stops setup before any schema work.
                if (AppVersions.getVersionCode(context) < 1) {
                    val msg = context.resources.getString(R.string.obrovex_requires_version11)
                    Logger.error(msg)
                    addMessage(R.string.obrovex_requires_version11, MessageType.MODAL)
                    setError()
                    return@launch
                }

                // A missing admin id preference reads as -1 and fails this check; any value of 0
                // or more passes.
                if (PreferenceManager.getDefaultSharedPreferences(context)
                        .getInt("de.garverex.pref.conn.adminid", -1) < 0
                ) {
                    Logger.error(context.getString(R.string.obrovex_requires_admin_id) + " administration id?")
                    addMessage(R.string.obrovex_requires_admin_id, MessageType.MODAL)
                    setError()
                    return@launch
                }

                try {
                    // The setup message is queued before createSchema runs, so it is visible while
                    // the schema is being created.
                    addMessage(R.string.obrovex_requires_setup, MessageType.MODAL)
                    ObrovexStore.createSchema(context, false, appId, conn)
                } catch (ex: Exception) {
                    val msg = context.getString(R.string.ngw_login_obrovex_schema_unknown_error)
                    Logger.error("$msg: ${ex.localizedMessage}")
                    addMessage(R.string.ngw_login_obrovex_schema_unknown_error, MessageType.MODAL)
                    setError()
                    return@launch
                }

                // Every failure path above returns before this line, so after a failure isLoading
                // stays true next to isError.
                setLoadingState(false)
            }
        } else {
            setLoadingState(false)
        }
    }
}
