/*
 * Shows the backup dumps found in one fixed shared-storage folder as a checkable list, and lets
 * the user share, restore or delete the checked entries through a view model. The activity builds
 * that view model from a loader over the folder's document tree and a dump repository. It then
 * renders a Compose screen that takes the list from the view model's state flow and drives
 * progress, success and failure feedback from its event stream. Access to the folder comes from
 * the system tree picker, whose result either persists or releases the grant for the fixed tree
 * before the list is reloaded. Restore and delete live in an overflow menu that is composed only
 * while developer options are on, and a wrong-password failure reopens restore behind a password
 * prompt.
 */
package de.garverex.android.applib.backup.ui


import de.garverex.android.map.R
import app.backup.BackupResult
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.ViewModelProvider
import backup.dump.BackupDump
import backup.dump.BackupDumpLoader
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import app.backup.DumpRepository
import theme.AppTheme
import theme.ToolbarBackground
import app.util.DateFormats
class BackupDumpRestoreActivity : ComponentActivity() {

    /**
     * Tree URI of the external storage provider for the backup folder. From Android 10 (Q) the
     * folder sits under Download, before that at the storage root. The same two path strings are
     * repeated in the folder-access dialog text, so both places must change together.
     */
    private val backupUri: Uri = DocumentsContract.buildTreeDocumentUri(
        "com.android.externalstorage.documents",
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) "primary:Download/RIWA/Backups" else "primary:RIWA/Backups",
    )

    /**
     * Lazy because DocumentFile.fromTreeUri needs the activity as a context, which cannot be used
     * during field initialization. It is null when the tree cannot be resolved.
     */
    private val backupDirectory: DocumentFile? by lazy { DocumentFile.fromTreeUri(this, backupUri) }

    /**
     * The factory runs only on first access to viewModel, which happens when the screen first
     * collects state. By then the activity's intent and backupDirectory can be read.
     */
    internal val viewModel: BackupDumpRestoreViewModel by viewModels {
        createViewModelFactory()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            AppTheme(false, false) {
                BackupDumpRestoreScreen()
            }
        }
    }

    /**
     * Registered as a field initializer so that the launcher exists before the activity reaches
     * STARTED; registerForActivityResult throws if it is called after that.
     */
    private val folderPickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        onFolderPicked(result)
    }

    /**
     * Root screen. Its dialog and spinner flags are local remembered state, while the list comes
     * from the view model and feedback comes from the view model's event stream.
     */
    @Composable
    private fun BackupDumpRestoreScreen() {
        val state by viewModel.state.collectAsState()
        var showWaiting by remember { mutableStateOf(false) }
        var showPasswordDialog by remember { mutableStateOf(false) }
        // the folder dialog is only needed while no access to the backup folder has been persisted
        var showFolderAccessDialog by remember {
            // Matching uses exact URI equality, so a grant held for a parent tree or for any other
            // tree does not count as access.
            mutableStateOf(contentResolver.persistedUriPermissions.firstOrNull { it.uri == backupUri } == null)
        }
        val snackbarHostState = remember { SnackbarHostState() }
        val scope = rememberCoroutineScope()

        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                TopToolbar()
            },
            snackbarHost = {
                SnackbarHost(hostState = snackbarHostState)
            },
        ) { innerPadding ->
            Column(modifier = Modifier.padding(innerPadding).fillMaxSize()) {
                // The list is recomposed whenever the view model publishes a new currentBackups
                // value.
                BackupFileList(Modifier, state.currentBackups)
                // A dismiss lambda is passed, but the dialog's properties block back presses and
                // outside taps. Only a Finished event clears the spinner.
                WaitingDialog(showWaiting, { showWaiting = false }, stringResource(R.string.please_wait))
            }
        }

        // With a constant key, the collector starts once when the screen enters composition and is
        // not restarted on recomposition.
        LaunchedEffect("event") {
            viewModel.events.collect { event ->
                when (event) {
                    is RestoreState.Idle -> showWaiting = true
                    is RestoreState.Finished -> {
                        showWaiting = false
                        when (val result = event.result) {
                            is BackupResult.Success -> scope.launch {
                                // showSnackbar suspends until the snackbar goes away. Each
                                // snackbar therefore gets its own coroutine, so the collector can
                                // go on receiving events meanwhile.
                                snackbarHostState.showSnackbar(getString(R.string.restoreSuccess))
                            }
                            is BackupResult.Failure ->
                                if (result.error.contains("Wrong Password for file")) {
                                    showPasswordDialog = true
                                } else {
                                    scope.launch { snackbarHostState.showSnackbar(result.error) }
                                }
                        }
                    }
                }
            }
        }

        // Confirming closes the prompt and retries with the entered password. If that password is
        // also wrong, another Failure arrives and the prompt opens again.
        if (showPasswordDialog) {
            PasswordDialog(
                onDismiss = {
                    showPasswordDialog = false
                },
                onConfirmation = { password ->
                    showPasswordDialog = false
                    viewModel.restore(password)
                },
            )
        }

        if (showFolderAccessDialog) {
            // NextDialog cannot be dismissed, so the only way out is the picker. The flag cleared
            // here is read again only on the next recomposition.
            NextDialog(
                onConfirmation = {
                    launchFolderPicker()
                    showFolderAccessDialog = false
                },
                dialogTitle = stringResource(R.string.folder_access_title),
                dialogText = stringResource(
                    R.string.folder_access_text,
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) "primary:Download/RIWA/Backups" else "primary:RIWA/Backups")
                        .removePrefix("primary:"),
                ),
            )
        }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun TopToolbar() {
        val context = LocalContext.current
        var showRestoreDialog by remember { mutableStateOf(false) }
        var showDeleteDialog by remember { mutableStateOf(false) }

        TopAppBar(
            title = {
                Text(
                    getString(R.string.backup_restore_title),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            },
            navigationIcon = {
                IconButton(onClick = ::finish) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            },
            actions = {
                IconButton(onClick = ::shareBackups, enabled = true) {
                    Icon(Icons.Filled.Share, contentDescription = null)
                }
                DevMenu(
                    isDeveloperModeEnabled(context),
                    { viewModel.getSelectedBackups().size == 1 },
                    { showRestoreDialog = true },
                    { viewModel.getSelectedBackups().isNotEmpty() },
                    { showDeleteDialog = true },
                )
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = ToolbarBackground,
                navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
                titleContentColor = MaterialTheme.colorScheme.onPrimary,
                actionIconContentColor = MaterialTheme.colorScheme.onPrimary,
            ),
        )

        if (showRestoreDialog) {
            YesNoDialog(
                onDismiss = {
                    showRestoreDialog = false
                },
                onConfirmation = {
                    showRestoreDialog = false
                    viewModel.restore()
                },
                dialogTitle = stringResource(R.string.restore_title),
                dialogText = stringResource(R.string.restore_question),
            )
        }

        if (showDeleteDialog) {
            YesNoDialog(
                onDismiss = {
                    showDeleteDialog = false
                },
                onConfirmation = {
                    showDeleteDialog = false
                    viewModel.removeSelectedBackups()
                },
                dialogTitle = stringResource(R.string.delete_title),
                dialogText = pluralStringResource(R.plurals.delete_question, viewModel.getSelectedBackups().size),
            )
        }
    }

    @Composable
    private fun DevMenu(
        showMenu: Boolean,
        canRestore: () -> Boolean,
        onRestoreClick: () -> Unit,
        canDelete: () -> Boolean,
        onDeleteClick: () -> Unit,
    ) {
        // With the menu hidden, nothing is composed. The expanded state lives inside this branch,
        // so it resets to closed whenever the menu is hidden and shown again.
        if (showMenu) {
            var expanded by remember { mutableStateOf(false) }

            IconButton(onClick = { expanded = !expanded }) {
                Icon(Icons.Filled.MoreVert, contentDescription = null)
            }

            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // The enabled checks are evaluated each time the open menu recomposes, not when
                // the menu is opened.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.restore_title)) },
                    onClick = {
                        expanded = false
                        onRestoreClick()
                    },
                    enabled = canRestore(),
                )
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.delete_title)) },
                    onClick = {
                        expanded = false
                        onDeleteClick()
                    },
                    enabled = canDelete(),
                )
                // Always enabled, so the user can pick the folder again or switch away from it.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.folder_access_title)) },
                    onClick = {
                        expanded = false
                        launchFolderPicker()
                    },
                )
            }
        }
    }

    @Composable
    fun BackupFileList(modifier: Modifier, files: List<BackupDump>) {
        val listState = rememberLazyListState()

        // No item key is given, so rows, and the checkbox animation state inside them, are tracked
        // by position in the list.
        LazyColumn(modifier = modifier.fillMaxSize(), state = listState) {
            items(files) { file ->
                BackupRow(Modifier, file)
            }
        }
    }

    @Composable
    fun BackupRow(modifier: Modifier, restore: BackupDump) {
        // Tapping the row and tapping the checkbox both flip the same isChecked flag on the dump
        // object itself, so either tap has the same effect.
        Row(
            modifier = modifier
                .fillMaxWidth()
                .background(colorResource(R.color.backup_row_background))
                .clickable { restore.isChecked = !restore.isChecked }
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CustomCheckbox(restore.isChecked, { restore.isChecked = it }, Modifier)
            Spacer(modifier = Modifier.width(16.dp))
            Column {
                Text(
                    restore.name,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(restore.type)
                // dateCreated is passed to Date(long), which reads it as milliseconds since the
                // epoch.
                Text(DateFormats.formatDateTime(Date(restore.dateCreated)))
            }
        }
    }

    @Composable
    fun CustomCheckbox(checked: Boolean, onCheckedChange: (Boolean) -> Unit, modifier: Modifier = Modifier) {
        val checkboxSize = 30.dp
        val shape = RoundedCornerShape(50)
        val targetBorderColor = colorResource(
            if (checked) R.color.checkbox_border_checked else R.color.checkbox_border_unchecked,
        )
        val targetBackgroundColor = colorResource(
            if (checked) R.color.checkbox_background_checked else R.color.checkbox_background_unchecked,
        )
        val borderColor by animateColorAsState(targetBorderColor, label = "ColorAnimationBorder")
        val backgroundColor by animateColorAsState(targetBackgroundColor, label = "ColorAnimationBackground")
        // Animates from 0 to 180 degrees when checked and back when unchecked.
        val angle by animateFloatAsState(if (checked) 180f else 0f, label = "FloatAnimationAngle")

        Box(
            modifier = modifier
                .size(checkboxSize)
                .clip(shape)
                .border(BorderStroke(1.dp, borderColor), shape)
                .background(backgroundColor)
                .graphicsLayer { rotationZ = angle }
                .clickable { onCheckedChange(!checked) },
        ) {}
    }

    @Composable
    fun YesNoDialog(onDismiss: () -> Unit, onConfirmation: () -> Unit, dialogTitle: String, dialogText: String) {
        AlertDialog(
            onDismissRequest = {
                onDismiss()
            },
            confirmButton = {
                TextButton(onClick = { onConfirmation() }) {
                    Text(stringResource(android.R.string.ok))
                }
            },
            dismissButton = {
                TextButton(onClick = { onDismiss() }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = {
                Text(dialogTitle)
            },
            text = {
                Text(dialogText)
            },
        )
    }

    @Composable
    fun WaitingDialog(showDialog: Boolean, onDismiss: () -> Unit, dialogText: String? = null) {
        if (showDialog) {
            Dialog(
                onDismissRequest = onDismiss,
                properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
            ) {
                Card {
                    Row(
                        modifier = Modifier.padding(24.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator()
                        if (dialogText != null) {
                            Spacer(modifier = Modifier.width(16.dp))
                            Text(dialogText)
                        }
                    }
                }
            }
        }
    }

    @Composable
    fun PasswordDialog(onDismiss: () -> Unit, onConfirmation: (String) -> Unit) {
        // Remembered inside the dialog, which its caller removes from composition on close, so
        // every new prompt starts empty. An empty password is passed on without any check.
        var password by remember { mutableStateOf("") }
        var passwordVisible by remember { mutableStateOf(false) }

        AlertDialog(
            onDismissRequest = {
                onDismiss()
            },
            confirmButton = {
                TextButton(onClick = { onConfirmation(password) }) {
                    Text(stringResource(android.R.string.ok))
                }
            },
            dismissButton = {
                TextButton(onClick = { onDismiss() }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = {
                Text(stringResource(R.string.password_title))
            },
            text = {
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    singleLine = true,
                    visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = {
                        IconButton(onClick = { passwordVisible = !passwordVisible }) {
                            Icon(Icons.Filled.Lock, contentDescription = null)
                        }
                    },
                )
            },
        )
    }

    @Composable
    fun NextDialog(onConfirmation: () -> Unit, dialogTitle: String, dialogText: String) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(onClick = { onConfirmation() }) {
                    Text(stringResource(android.R.string.ok))
                }
            },
            title = {
                Text(dialogTitle)
            },
            text = {
                Text(dialogText)
            },
        )
    }

    /**
     * Reads the global developer options flag and treats a missing value as 0, meaning off.
     */
    private fun isDeveloperModeEnabled(context: Context): Boolean =
        Settings.Secure.getInt(context.contentResolver, "development_settings_enabled", 0) != 0

    private fun shareBackups() {
        val backups = viewModel.getSelectedBackups()
        val check = backups.isNotEmpty()

        if (check) {
            // URIs that fail to parse are dropped, but the plural text below still uses the full
            // selection count.
            val uris = ArrayList(backups.mapNotNull {
                runCatching {
                    Uri.parse(it.uri)
                }.getOrNull()
            })

            val intent = Intent().apply {
                action = Intent.ACTION_SEND_MULTIPLE
                // Grants read access so that the receiving app can open the content URIs.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject))
                putExtra(
                    Intent.EXTRA_TEXT,
                    this@BackupDumpRestoreActivity.resources.getQuantityString(
                        R.plurals.share_count,
                        backups.size,
                    ),
                )
                // Every attachment is declared as zip, whatever the actual files are.
                type = "application/zip"
            }

            // Capitalizes only the first character with the default locale; for example "share
            // backups" becomes "Share backups".
            val chooserTitle = getString(R.string.share_title).replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }

            startActivity(Intent.createChooser(intent, chooserTitle))
        }
    }

    private fun onFolderPicked(result: ActivityResult) {
        // A cancelled pick does nothing at all, not even a reload.
        val check = result.resultCode == RESULT_OK
        val activity = this
        val intent = result.data

        if (check) {
            intent?.data?.let {
                val context = activity.applicationContext
                val contentResolver = context.contentResolver

                // Only the exact fixed tree is persisted, with read and write access. Picking a
                // subfolder or any other folder yields a different URI, so the existing grant for
                // the fixed tree is released. For example, choosing Download alone on Android 10
                // or later revokes access.
                if (it == activity.backupUri) {
                    contentResolver.takePersistableUriPermission(
                        it,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                    )
                } else {
                    for (persitablePermission in contentResolver.persistedUriPermissions) {
                        if (persitablePermission.uri == activity.backupUri) {
                            contentResolver.releasePersistableUriPermission(
                                activity.backupUri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                            )
                            // At most one grant matches a given URI, so the loop stops after the
                            // first release.
                            break
                        }
                    }
                }
            }

            // The reload runs after every successful pick, including one that has just revoked
            // access.
            viewModel.loadBackups()
        }
    }

    internal fun launchFolderPicker() {
        // The initial URI is only a starting point for the picker; the user can still browse
        // elsewhere, and onFolderPicked handles that case.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            putExtra(DocumentsContract.EXTRA_INITIAL_URI, backupUri)
        }

        folderPickerLauncher.launch(intent)
    }

    /**
     * backupDirectory is asserted non-null here. The namespace map is null when the extra is
     * absent or is not a HashMap, and the repository is given a null second argument.
     */
    private fun createViewModelFactory(): ViewModelProvider.Factory = BackupDumpRestoreViewModel.factory(
        BackupDumpLoader(
            backupDirectory!!,
            intent.getSerializableExtra("namespace_filter_and_names") as? HashMap<String, String>,
            contentResolver,
        ),
        DumpRepository(contentResolver, null),
    )

    /**
     * Static entry points for Java callers. The password helpers read and write only the
     * MutableState passed to them and share no state with PasswordDialog.
     */
    companion object {
        @JvmStatic
        fun shareBackupsStatic(activity: BackupDumpRestoreActivity) = activity.shareBackups()

        @JvmStatic
        fun getPasswordText(state: MutableState<String>): String = state.value

        @JvmStatic
        fun setPasswordText(state: MutableState<String>, text: String) {
            state.value = text
        }

        @JvmStatic
        fun isPasswordVisible(state: MutableState<Boolean>): Boolean = state.value

        @JvmStatic
        fun setPasswordVisible(state: MutableState<Boolean>, visible: Boolean) {
            state.value = visible
        }
    }

}
