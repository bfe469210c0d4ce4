/*
 * Screen for the local geonote data. A ViewModel that holds a new ObrovexStore supplies the UI
 * state: import info, loading flag, error flag, queued messages and queued interactions. The
 * activity renders that state while started and hands each shown message and each handled
 * interaction back to the view model for removal. Delete goes through the view model, which may
 * answer with a confirm interaction. Sync bypasses the view model: it sends an intent to
 * SyncManagerService and opens the SyncManager progress screen.
 */
package de.garverex.android.map.ui

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.obrovex.ObrovexStore
import app.renbenor.LoginPermissions
import de.garverex.android.map.R
import de.garverex.android.map.services.SyncManagerService
import de.garverex.android.module.Module
import de.garverex.android.util.SyncStatusManager
import de.garverex.mobile.mobile.lib.model.base.models.exp.ExportEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Geonote data management: import info, delete the local geonotes and start the geonote sync.
 */
class ObrovexDatamanagementActivity : AppCompatActivity() {

    private lateinit var viewModel: ObrovexDatamanagementViewModel
    private lateinit var appId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_obrovex_datamanagement)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        appId = LoginPermissions.getAppId(intent)

        // A custom factory is needed because the view model takes the application and a store.
        // ViewModelProvider reuses the retained instance after a configuration change, so the
        // factory runs only when none exists yet.
        viewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                ObrovexDatamanagementViewModel(application, ObrovexStore()) as T
        })[ObrovexDatamanagementViewModel::class.java]

        val info = findViewById<TextView>(R.id.obrovex_import_info)!!
        val progress = findViewById<ProgressBar>(R.id.obrovex_progress)!!
        val syncButton = findViewById<Button>(R.id.obrovex_sync_button)!!
        findViewById<Button>(R.id.obrovex_delete_button)!!.setOnClickListener { viewModel.deleteData() }
        syncButton.setOnClickListener { startSync() }

        // Runs only on first creation; after a rotation the retained view model already holds the
        // result.
        if (savedInstanceState == null) {
            viewModel.checkObrovexModulePermission(appId, Dispatchers.IO)
        }

        lifecycleScope.launch {
            // Collection runs only while the activity is at least STARTED. It restarts on return
            // and then receives the current state.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.uiState.collect { state ->
                    info.text = state.importInfo
                    progress.visibility = if (state.isLoading) View.VISIBLE else View.GONE
                    // Sync stays disabled while loading and after an error.
                    syncButton.isEnabled = !state.isLoading && !state.isError
                    state.userMessages.forEach { message ->
                        if (message.type == ObrovexDatamanagementViewModel.MessageType.MODAL) {
                            AlertDialog.Builder(this@ObrovexDatamanagementActivity)
                                .setMessage(message.messageResId)
                                .setPositiveButton(R.string.ok, null)
                                .show()
                        } else {
                            Toast.makeText(this@ObrovexDatamanagementActivity, message.messageResId, Toast.LENGTH_LONG).show()
                        }
                        // Each message is removed once shown, so the next state emission does not
                        // show it again.
                        viewModel.removeMessage(message.id)
                    }
                    state.userInteractions.forEach { interaction ->
                        viewModel.removeInteraction(interaction.id)
                        // DELETE_WIT_CONFIRM asks the user first; any other type deletes at once.
                        // Both paths call deleteData(true), whereas the delete button calls
                        // deleteData().
                        if (interaction.type == ObrovexDatamanagementViewModel.DeleteAction.DELETE_WIT_CONFIRM) {
                            AlertDialog.Builder(this@ObrovexDatamanagementActivity)
                                .setMessage(R.string.obrovex_delete_confirm)
                                .setPositiveButton(R.string.ok) { _, _ -> viewModel.deleteData(true) }
                                .setNegativeButton(R.string.cancel, null)
                                .show()
                        } else {
                            viewModel.deleteData(true)
                        }
                    }
                }
            }
        }
    }

    private fun startSync() {
        // The module map carries the key and display name that SyncManagerService gets in
        // selectedMobileModules.
        val module = Module(
            hashMapOf<String, Any>("mod_key" to 1174, "mod_name" to getString(R.string.backup_observation_name))
        )
        val intent = Intent(this, SyncManagerService::class.java)
        intent.action = SyncManagerService.ACTION_SYNC_MODULE
        intent.putParcelableArrayListExtra("selectedMobileModules", arrayListOf(module))
        intent.putExtra(SyncManagerService.EXTRA_TYPE, SyncStatusManager.SyncType.SYNC)
        intent.putExtra("appId", appId)
        // The filter is passed as plain text for the service to use when loading geonotes.
        intent.putExtra("filter_for_loading_geonotes", "chk_archiv = 0")
        startService(intent)
        // The progress screen opens right after the service is started.
        startActivity(Intent(this, SyncManager::class.java))
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        /**
         * Returns a new list copied from ExportEntity.IGNORE_ATTS_DEFAULT.
         */
        @JvmStatic
        fun getExchangeSource(): List<String> = ExportEntity.IGNORE_ATTS_DEFAULT.toList()
    }
}
