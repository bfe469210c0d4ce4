/*
 * Hosts a backup and restore screen with three buttons: create a backup, create and share one, or
 * restore. The backup buttons and the file-restore option first store sharePending and
 * requestCode, then open a password dialog, whose secondary action comes back into
 * onSecondaryAction with that code. Code 100 checks the password and runs createBackup on an IO
 * coroutine through FileBackupRepository, then either shares the result or closes the screen. Code
 * 200 asks for confirmation, then runs restoreBackup. When no restore zip exists, or the user
 * picks the dump option, restore is handed off to BackupDumpRestoreActivity instead.
 */
package de.garverex.android.applib.backup.ui


import de.garverex.android.map.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.attachment.BaseActivity
import app.backup.BackupResult
import app.backup.BaseRepository
import app.backup.FileBackupRepository
import app.backup.dialog.BackupRestoreDialog
import app.binding.ButtonBarBinding
import app.ui2.UiHelper
import app.util.FileNames
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.MenuItem
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import org.apache.commons.lang3.StringUtils

import java.io.File

class BackupDatamanagementActivity : BaseActivity(), BackupRestoreDialog.BackupRestoreListener {
    private lateinit var binding : ButtonBarBinding
    /**
     * Set by startPendingAction and read only later in shareBackup. True means a finished backup
     * is offered through a share chooser, and false means the screen closes instead.
     */
    private var sharePending : Boolean = false
    /**
     * 100 selects backup and 200 selects restore. It must be assigned before showPasswordDialog,
     * because that value is what the dialog hands back as which.
     */
    private var requestCode : Int = 0

    /**
     * The progress dialog is created on the calling thread before the coroutine starts, so it is
     * visible while the repository works on Dispatchers.IO.
     */
    private fun createBackup(activity: Activity, backupDir : String)   {
        val progressTitle: String = getString(R.string.backupProgressTitle)
        val progressHintText: String = getString(R.string.progressMessage)
        val progressDialog: ProgressDialog = ProgressDialog.show(this, progressTitle, progressHintText, true)
        lifecycleScope.launch(Dispatchers.IO) {
            UiHelper.applyDisplayOrientation(activity)
            val repository : BaseRepository = FileBackupRepository(contentResolver)
            val result : BackupResult = repository.queryBackupDir(backupDir)
            // The dialog is dismissed before the result is examined, so it closes on both success
            // and failure.
            progressDialog.dismiss()
            when (result) {
                is BackupResult.Success -> {
                    val path : String = result.path
                    val id : Int = result.id
                    // A non-blank path is put into the message through a format string, and a
                    // blank path falls back to the fixed saved text.
                    val message : String = if(! path.isBlank()) {
                            getString(R.string.backupSavedFormat, path)
                        } else {
                            getString(R.string.backupSavedText)
                        }
                    UiHelper.toastTextAsync(activity, message)
                    // This runs only on success, and path and id are never null here, so
                    // shareBackup either builds a share intent or finishes the activity.
                    shareBackup(path, id, activity)
                }
                is BackupResult.Failure -> {
                    UiHelper.toastResAsync(activity, R.string.backupFailed)
                }
            }
            // This runs after both branches, releasing the orientation that was fixed at the start
            // of the coroutine.
            UiHelper.unlockOrientation(activity)
        }
    }
    /**
     * Only checks whether a file exists at the restore zip path. It decides whether
     * showRestoreOptions offers a choice at all.
     */
    private fun hasBackupFile(): Boolean {
        val file = java.io.File(FileNames.getRestoreZipPath(this))
        return file.exists()
    }

    private fun restoreBackup(activity: Activity, backupName : String)   {
        val progressTitle: String = getString(R.string.restoreProgressTitle)
        val progressHintText: String = getString(R.string.progressMessage)
        val progressDialog: ProgressDialog = ProgressDialog.show(activity, progressTitle, progressHintText, true)
        lifecycleScope.launch(Dispatchers.IO) {
            val repository = FileBackupRepository(contentResolver)
            // The first argument is an empty string. The backupName passed in is the first text
            // field of the password dialog.
            val result : BackupResult = repository.queryBackup("", backupName)
            progressDialog.dismiss()
            progressDialog.cancel()
            when (result) {
                is BackupResult.Success -> {
                    // The screen closes only when the success result carries a non-blank path.
                    // Otherwise it stays open without a message.
                    if (! result.path.isBlank()) {
                        finish()
                    }
                }
                is BackupResult.Failure -> {
                    val error : String = result.error
                    // If the failure has no error text, the defaultBackupName string resource is
                    // shown instead.
                    val message : String = if(! error.isBlank()) {
                            error
                        } else {
                        this@BackupDatamanagementActivity.getString(R.string.defaultBackupName)
                        }
                    UiHelper.toastTextAsync(activity, message)
                }
            }
        }
    }
 
    private fun shareBackup(namePathOfFile: String?, idOfDatabase: Int?, activity: Activity)   {

        // Returns without finishing or unlocking orientation when either argument is null.
        // createBackup always passes non-null values.
        if (namePathOfFile == null || idOfDatabase == null) return

        var uri: Uri? = null
        // On API 29 and above, the id is appended to the MediaStore Downloads collection. For
        // example, id 42 gives that collection URI ending in /42.
        if (Build.VERSION.SDK_INT >= 29) {
            uri = ContentUris.withAppendedId(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                idOfDatabase.toLong()
            )
        } else {
            // Below API 29, the name is resolved against the public external storage root. A URI
            // is produced only if that file exists and is non-empty, so a missing or empty file
            // leaves uri null.
            val downloadDir = Environment.getExternalStoragePublicDirectory("")
            val file = File(downloadDir, namePathOfFile)
            if (file.exists() && file.length() > 0) {
                var authority = getString(R.string.fileProviderAuthority, packageName)
                uri = FileProvider.getUriForFile(activity, authority, file)
            }
        }
        // When sharing was not requested, or no URI could be built, the else branch unlocks
        // orientation and closes the screen.
        if(sharePending && uri != null) {
            val sendIntent = Intent()
            sendIntent.setAction(Intent.ACTION_SEND)
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.shareSubject))
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareText))
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri)
            // The MIME type comes from the content resolver for the chosen URI.
            sendIntent.setType(contentResolver.getType(uri))
            // The chooser starts only if some installed app can handle ACTION_SEND. Otherwise a
            // toast is shown and the activity stays open.
            if (sendIntent.resolveActivity(packageManager) != null) {
                startActivity(Intent.createChooser(sendIntent, StringUtils.capitalize(getString(R.string.shareChooserTitle))))
            } else {
                UiHelper.toastTextAsync(activity, "Keine passende App zum Versenden installiert")
            }
        } else {
            UiHelper.unlockOrientation(activity)
            finish()
        }
    }
    
   /**
    * With a restore zip present, option 0 goes through the password flow with code 200, and option
    * 1 opens the dump restore. Without the zip, the dump restore opens directly.
    */
   private fun showRestoreOptions() {
        if (hasBackupFile()) {
            val options = arrayOf<CharSequence>(
                getString(R.string.optionRestoreFile), // Option 0
                getString(R.string.optionRestoreDump) // Option 1
            )

            androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(R.string.restoreOptionsTitle)
                .setItems(options) { _, which ->
                    if (which == 0) {
                        // Wiederherstellen aus Datei: Passwortdialog (200)
                        startPendingAction(sharePending = false, code = 200)
                    } else {
                        // Wiederherstellen aus Datenbank-Dump
                        openBackupDumpRestore()
                    }
                }
                .show()
        } else {
            // Keine Backup-Datei vorhanden: direkt Wiederherstellen aus Datenbank-Dump
            openBackupDumpRestore()
        }
    }

    /**
     * The dialog is shown before the permission request. Below Android Q, WRITE_EXTERNAL_STORAGE
     * is requested with request code 2 if it is not already granted.
     */
    private fun startPendingAction(sharePending : Boolean, code : Int) {
        this.sharePending = sharePending
        this.requestCode = code
        showPasswordDialog()          // Passwortfrage

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && 
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 2)
        }
    }

    private fun openBackupDumpRestore() {
        val intent = Intent(this, BackupDumpRestoreActivity::class.java)

        // Filter, falls übergeben (optional)
        val xmlFilter = this.intent.getSerializableExtra("namespace_filter_and_names")
        // The namespace_filter_and_names extra is forwarded only when it is a non-empty HashMap,
        // so a missing, empty or differently typed extra is dropped.
        if (xmlFilter is HashMap<*, *> && xmlFilter.isNotEmpty()) {
            intent.putExtra("namespace_filter_and_names", xmlFilter)
        }

        startActivity(intent)
    }
    fun showPasswordDialog() {
        // An IllegalStateException from showing the fragment is caught and ignored, so no dialog
        // appears in that case.
        try {
            // The request code passed here is reported back as "which" in onSecondaryAction and
            // selects backup (100) or restore (200).
            val dialog = BackupRestoreDialog.newInstance(requestCode)
            dialog.show(supportFragmentManager, "backup&restore")
        } catch (ex : IllegalStateException) { }
    }
  
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ButtonBarBinding.inflate(layoutInflater)
        setContentView(binding.getRoot())
        getSupportActionBar()?.apply {
            setDisplayHomeAsUpEnabled(true);
            setTitle(R.string.screenTitle)
        }
        // The first button creates a backup without sharing. The second runs the same code 100
        // with sharing enabled.
        binding.firstButton.setOnClickListener { _ ->
            startPendingAction(sharePending = false, code = 100) // Backup erstellen, 100
        }
        binding.secondButton.setOnClickListener { _ ->
            startPendingAction(sharePending = true, code = 100) 
        }
        binding.thirdButton.setOnClickListener { _ ->
            showRestoreOptions()
        }
    }

    // Zurück zum vorherigen Screen (Home button)
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            android.R.id.home -> {finish(); true}
            else -> super.onOptionsItemSelected(item)
        }
    }
    /**
     * The primary action only closes the dialog and starts nothing.
     */
    override fun onPrimaryAction(dialog: BackupRestoreDialog, which: Int) {
            dialog.dismiss()
    }

    override fun onSecondaryAction(dialog: BackupRestoreDialog, which: Int) {
        val firstText = dialog.getFirstText()
        val secondText = dialog.getSecondText()

        when (which) {
            100 -> {
                // The backup starts only when both texts match and are at least 5 characters long.
                // For example, "abcde" twice passes, while "abcd" twice or "abcde" with "abcdf"
                // fails with the same toast, and the dialog stays open.
                if (firstText == secondText && firstText.length >= 5) {
                    createBackup(this, firstText!!)
                    dialog.dismiss()
                } else {
                    Toast.makeText(this, getString(R.string.passwordTooShort), Toast.LENGTH_SHORT).show()
                }
            }
            // For a restore, the password dialog stays open until the user confirms with yes.
            // Choosing no only closes the confirmation dialog.
            200 -> {
                val frog = AlertDialog.Builder(this)
                frog.setTitle(R.string.restoreConfirmTitle)
                frog.setMessage(R.string.restoreConfirmMessage)
                // On yes, the restore starts with the first text field, and the password dialog is
                // then dismissed.
                frog.setPositiveButton(getString(R.string.yes)) { _, _ ->
                    restoreBackup(this, firstText!!)
                    dialog.dismiss()
                }
                frog.setNegativeButton(getString(R.string.no), null)
                frog.show()
            }
        }
    }
}
