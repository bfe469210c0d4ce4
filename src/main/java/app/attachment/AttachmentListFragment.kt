/*
 * Shows the file attachments of the currently loaded feature in a list, and lets the user check
 * rows, add photos from the camera or gallery, delete checked rows and open a viewer. Choosing a
 * feature sets a filter on the view model; each list it emits goes to the adapter and refreshes
 * the toolbar. Camera and gallery requests store their request code in fileType and their kind in
 * isGallery, which the permission callback and onActivityResult read later. A new photo gets a new
 * attachment row first, is renamed after that row's id, and then has its metadata saved. Edits
 * coming back from the viewer are compared attribute by attribute and saved only where they
 * changed.
 */
package app.attachment

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.database.DatabaseAccess
import app.filelist.adapter.FileListAdapter
import logging.Logger
import app.ui.AndroidUiHelper
import app.ui2.UiHelper
import app.feature2.FeatureProvider
import app.feature2.FeatureRequest
import app.util.ExchangePrefs
import app.util.FileNames
import app.util.PhotoCache
import de.garverex.android.applib.ui.CameraActivity
import de.garverex.android.applib.ui.FileDataViewerActivity
import de.garverex.android.feature.Feature
import java.io.File
import java.io.IOException
import java.util.Date
import org.apache.commons.io.FileUtils
import org.apache.commons.lang3.StringUtils

/**
 * Subclasses supply the attribute names, the attachment type and the request filter. The open
 * hooks default to allowing attaching and editing, and to deleting any row that is not read-only.
 */
abstract class AttachmentListFragment : FeatureFragment(), FeatureActionListener {

    /**
     * The factory reads the host activity and appConstants, so the first access must come after
     * the fragment is attached.
     */
    protected val viewModel: AttachmentViewModel by viewModels { AttachmentViewModelFactory(this) }

    /**
     * Assigned only when the layout has the top menu stub, yet updateToolbarState reads it without
     * a check.
     */
    private lateinit var toolbarTopMenu: Toolbar

    /**
     * Lazy, so createFileService, which needs requireContext and the subclass attribute names,
     * first runs when onCreateView sets the adapter.
     */
    protected val fileAdapter: FileListAdapter by lazy { createFileService() }

    open lateinit var fileList: RecyclerView
    open lateinit var inactiveHint: TextView

    /**
     * The foreign key attribute links an attachment row to the owning feature's id when a row is
     * inserted.
     */
    abstract fun getFkAttrName(): String
    /**
     * A blank date name makes saveAttachmentMetadata store no date; otherwise the date is stored
     * as epoch milliseconds.
     */
    abstract fun getDateAttrName(): String
    abstract fun getFilenameAttrName(): String
    /**
     * A blank info name keeps the info attribute out of the keys compared and saved after the
     * viewer returns.
     */
    abstract fun getInfoAttrName(): String
    /**
     * Used as the type when inserting and saving attachment rows, and as the first part of new
     * file names.
     */
    abstract fun getAttachmentType(): String
    /**
     * Passed unchanged to the viewer and may be null.
     */
    abstract fun getImageUploadId(): Int?

    open var listVisible = false

    // Request code of the pending camera or gallery request
    private var fileType: Int = -1

    /**
     * True for a gallery pick and false for the camera; it picks the branch in onActivityResult
     * and onRequestPermissionGranted.
     */
    private var isGallery = false

    // Android 13 replaced READ_EXTERNAL_STORAGE with READ_MEDIA_IMAGES for picking images
    private val storagePermission = if (Build.VERSION.SDK_INT < 33)
        "android.permission.READ_EXTERNAL_STORAGE"
    else
        "android.permission.READ_MEDIA_IMAGES"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState) as ViewGroup
        // Inflating with a non-null root attaches the layout to the parent's view and returns that
        // root, so newView is the same ViewGroup.
        val newView = inflater.inflate(R.layout.fragment_file_list, view)

        fileList = newView.findViewById<RecyclerView>(R.id.file_list)!!
        inactiveHint = newView.findViewById<TextView>(R.id.inactive_hint)!!

        // When the stub is absent there is no top menu, and toolbarTopMenu stays uninitialized.
        val stub = newView.findViewById<ViewStub?>(R.id.top_menu_stub)
        stub?.let {
            it.layoutResource = R.layout.file_list_top_menu
            val inflatedView = it.inflate() as ViewGroup

            inflatedView.findViewById<TextView?>(R.id.selection_count)?.setOnClickListener { view -> onToggleAllClick(view) }

            toolbarTopMenu = inflatedView.findViewById<Toolbar>(R.id.toolbar_top_menu)!!
            toolbarTopMenu.inflateMenu(R.menu.file_list_top)
            // The fragment's view is still null at this point, so only the delete item's state is
            // set here; the count label is filled on a later call.
            updateToolbarState()

            setupToolbar(toolbarTopMenu)

            rootView = inflatedView
        }

        val recyclerView = fileList
        // Reading fileAdapter here creates the adapter.
        recyclerView.adapter = fileAdapter
        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        // A default LinearLayoutManager is vertical, so the dividers go between rows.
        val orientation = (recyclerView.layoutManager as LinearLayoutManager).orientation
        val dividerItemDecoration = DividerItemDecoration(recyclerView.context, orientation)
        recyclerView.addItemDecoration(dividerItemDecoration)

        return newView
    }

    /**
     * Checks every row when none is checked and otherwise unchecks every row. For example, with 2
     * of 5 checked all five end up unchecked, and with 0 of 5 all five end up checked. The
     * "isChecked" payload lets the adapter rebind only that part, assuming list order matches
     * adapter positions.
     */
    fun toggleAllSelection() {
        val isAnythingChecked = viewModel.getCheckedCount() > 0
        viewModel.getFeatures().forEachIndexed { index, feature ->
            feature.putAttribute("isChecked", !isAnythingChecked)
            fileAdapter.notifyItemChanged(index, listOf("isChecked"))
        }
    }

    private fun onToggleAllClick(it: View) {
        toggleAllSelection()
        updateToolbarState()
        onFeatureReady()
    }

    protected open fun addExtraMetadata(map: Map<String, Any>) {
        // Override for additional metadata
    }

    protected fun updateToolbarState() {
        val checkedItems = viewModel.getCheckedCount()
        val totalItems = viewModel.getItemCount()

        updateCountLabel(checkedItems, totalItems)

        // Delete is enabled only if at least one checked row passes canDelete, so it is disabled
        // when nothing is checked.
        val hasCheckedItems = viewModel.getCheckedFeatures().any { canDelete(it) }
        toolbarTopMenu.menu?.findItem(R.id.menu_delete)?.isEnabled = hasCheckedItems
    }

    private fun updateCountLabel(checked: Int, total: Int) {
        // Found through the fragment's view, so this does nothing before onCreateView has
        // returned.
        val labelView = view?.findViewById<View>(R.id.selection_count)
        labelView?.let {
            AndroidUiHelper.setTagForState(activity, it, checked == 0)
            val textView = it as TextView
            // For example, 2 checked out of 5 shows "2/5".
            textView.text = String.format("%s/%s", checked, total)
            textView.isSelected = true
        }
    }

    /**
     * Runs on each list emitted by the view model: it replaces the adapter's rows, runs the
     * subclass hook and refreshes the toolbar.
     */
    private fun onFeaturesSaved(feature: Feature?, features: List<Feature?>) {
        fileAdapter.submitFeatures(features)
        onFeatureSelected(feature)
        updateToolbarState()
        onFeatureReady()
    }

    protected open fun onFeatureSelected(feature: Feature?) {
        // Override for additional logic after feature selected
    }

    /**
     * The filter must be set before observing, so the emitted list belongs to the chosen feature.
     */
    override fun onFeatureChosen(feature: Feature?) {
        viewModel.setFeatureRequest(createFilterFor(feature))
        viewModel.getFeaturesLiveData().observe(viewLifecycleOwner) { onFeaturesSaved(feature, it) }
    }

    protected abstract fun createFilterFor(feature: Feature?): FeatureRequest

    override fun onFeatureChanged(feature: Feature?) {
        // Result code 1 hides the list and shows the inactive hint unless the subclass has an
        // empty state of its own. listVisible becomes true only when the fragment is attached and
        // a feature is loaded.
        if (featureViewModel.getResultCode() == 1 && !hasEmptyState()) {
            listVisible = false

            fileList.visibility = View.GONE
            inactiveHint.visibility = View.VISIBLE
            updateCountLabel(viewModel.getCheckedCount(), viewModel.getItemCount())
        } else {
            fileList.visibility = View.VISIBLE
            inactiveHint.visibility = View.GONE

            if (isAdded && featureViewModel.feature.value != null) {
                listVisible = true
            }
        }
    }

    protected open fun hasEmptyState(): Boolean {
        return false
    }

    override fun getIconRes(): Int {
        return R.drawable.ic_files
    }

    override fun getSelectedIconRes(): Int {
        return R.drawable.ic_files_selected
    }

    /**
     * Looks up the row by id so that the view model's own instance gets the new checked value. Ids
     * not in the list are ignored, and action 0 opens the viewer at that row.
     */
    override fun onFeatureAction(action: Int, feature: Feature) {
        val list = viewModel.getFeatures()

        // Find the index of the feature based on ID
        val position = list.indexOfFirst { it.id == feature.id }

        // Return if the feature is not found in the list
        if (position == -1) return

        when (action) {
            R.id.toggleButton -> {
                val mutableFeature = list[position]
                mutableFeature.putAttribute("isChecked", feature.getAttributeValue("isChecked"))
                viewModel.updateSelection(mutableFeature)
            }

            0 -> openFeatureViewer(position)
        }
    }

    /**
     * Camera and gallery start only while a feature with an id is loaded. Delete first asks for
     * confirmation with the checked count. The method always returns true, so every item counts as
     * handled.
     */
    open fun onMenuItemSelected(itemId: Int): Boolean {
        val feature = featureViewModel.feature.value
        val id = feature?.id
        when (itemId) {
            R.id.menu_camera -> {
                if (id != null) {
                    takePhoto()
                }
            }

            R.id.menu_gallery -> {
                if (id != null) {
                    getImage()
                }
            }

            R.id.menu_delete -> showDeleteConfirmDialog(
                DELETE_CHECKED,
                viewModel.getCheckedCount()
            )
        }

        return true
    }

    /**
     * The request code and isGallery must be set before the camera starts, so that the result is
     * matched and takes the camera branch.
     */
    private fun takePhoto() {
        fileType = TAKE_PHOTO
        isGallery = false
        startCamera()
    }

    /**
     * The camera writes to phototemp.jpg in a cache folder through a content URI from FileNames.
     * The grant flags let it read and write that URI, and the request code is fileType.
     */
    private fun startCamera() {
        val intent = Intent(requireContext(), CameraActivity::class.java)

        val tempDir = PhotoCache.resolveDir(context, appConstants.nonSynchronizedPath, appConstants.cacheKey, true, true)

        intent.putExtra(
            MediaStore.EXTRA_OUTPUT, FileNames.getFileProviderUri(
                context,
                File(tempDir.absoluteFile, "phototemp.jpg")
            )
        )
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

        startActivityForResult(intent, fileType)
    }

    private fun getImage() {
        fileType = PICK_IMAGE
        isGallery = true
        context?.let {
            // -1 is PackageManager.PERMISSION_DENIED. After a grant, onRequestPermissionGranted
            // opens the gallery because isGallery is already true. Without a context nothing
            // happens.
            if (ContextCompat.checkSelfPermission(it, storagePermission) == -1) {
                permissionResultHandler.launcher.launch(arrayOf(storagePermission))
            } else {
                openGallery()
            }
        }
    }

    /**
     * The picked image's URI comes back as the result intent's data, and EXTRA_LOCAL_ONLY asks for
     * local content only.
     */
    private fun openGallery() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
        startActivityForResult(intent, fileType)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // anyFeatureAttrUpdated turns true once any save succeeds. toastNotEditable is set when a
        // changed feature is refused by shouldUpdateFeature.
        var anyFeatureAttrUpdated = false
        var toastNotEditable = false
        if (requestCode == REQUEST_VIEWER) {
            if (data != null) {
                if (resultCode == Activity.RESULT_OK) {
                    // With RESULT_OK the viewer returns the possibly edited feature list under the
                    // same key that openFeatureViewer sent.
                    val bundle = data.getSerializableExtra("EXTRA_KEY_FEATURES")
                    @Suppress("UNCHECKED_CAST")
                    val features = bundle as List<Feature>

                    val featureProvider = FeatureProvider(
                        this.appConstants.tileName,
                        this.appConstants.cacheKey,
                        false
                    )
                    features.forEach { feature ->

                        val file = fileAdapter.getFile(feature)
                        // True when the adapter resolves an existing file for this feature; the
                        // flag is compared but not among the saved keys.
                        feature.putAttribute(
                            "file_thumbnail_changed",
                            file != null && file.exists()
                        )
                        // Features no longer in the current list are skipped.
                        val updatedFeature = viewModel.getFeatures().find { item ->
                            item.id == feature.id
                        } ?: return@forEach

                        // With a custom file list the current feature is passed, so the compared
                        // keys can differ per feature.
                        val extraAttributes =
                            if (useCustomFileList()) getFileAttributes(
                                updatedFeature
                            ) else getFileAttributes()

                        var infoChanged = false
                        val keysToUpdate = extraAttributes.toMutableList()
                        if (!getInfoAttrName().isBlank()) {
                            keysToUpdate.add(getInfoAttrName())
                        }

                        // A key counts as changed only when the viewer's value is non-null and
                        // differs from the list's value.
                        for (key in keysToUpdate) {
                            val newValue = feature.getAttribute(key)
                            if (newValue != null && newValue != updatedFeature.getAttribute(key)) {
                                infoChanged = true
                                break
                            }
                        }

                        // The thumbnail flag is checked only when no attribute changed. For
                        // example, a file that now exists while the list entry still has false
                        // counts as a change.
                        if (!infoChanged) {
                            for (key in listOf("file_thumbnail_changed")) {
                                val newValue = feature.getAttributeValue(key)
                                if (newValue != null && newValue != updatedFeature.getAttributeValue(
                                        key
                                    )
                                ) {
                                    infoChanged = true
                                    break
                                }
                            }
                        }

                        if (!infoChanged)
                            return@forEach

                        if (!shouldUpdateFeature(updatedFeature)) {
                            toastNotEditable = true
                            return@forEach
                        }

                        // Only keysToUpdate are written, using the viewer's values.
                        val saved = featureProvider.updateFeatureAttributes(
                            requireContext(), feature, keysToUpdate
                        )

                        if (!anyFeatureAttrUpdated && saved) {
                            anyFeatureAttrUpdated = true
                        }
                    }

                    // Only after at least one save succeeds, the view model gets the whole
                    // returned list, including skipped features.
                    if (anyFeatureAttrUpdated)
                        viewModel.updateFeatures(features)

                    if (toastNotEditable)
                        UiHelper.toastTextAsync(activity, getString(R.string.feature_not_editable))
                } else {
                    // A cancelled viewer still rebinds every row's thumbnail through the payload,
                    // so image changes made there are redrawn.
                    fileAdapter.notifyItemRangeChanged(
                        0,
                        viewModel.getItemCount(),
                        listOf("file_thumbnail_changed")
                    )
                }
                // Viewer results with data end here without calling super; results without data
                // fall through to super.
                return
            }
        } else if (requestCode == fileType && resultCode == Activity.RESULT_OK) {
            val tempFolder = PhotoCache.getPhotoDir(context, appConstants.nonSynchronizedPath, appConstants.cacheKey)
            val location = data?.data
            // The gallery path needs a URI; camera results, and gallery results without one, take
            // the else branch.
            if (isGallery && location != null) {
                val resolver = requireContext().contentResolver

                // Returns null when the copy fails, and then nothing is saved.
                val targetFile = viewModel.copyUriToFile(resolver, location)
                if (targetFile != null) {
                    // The text after the last dot, for example "png" from "/x/pic.png".
                    val extension = targetFile.absolutePath.substring(targetFile.absolutePath.lastIndexOf('.') + 1)
                    val fileWithExtension = File(tempFolder.absolutePath, "phototemp.$extension")
                    if (targetFile.exists()) {
                        try {
                            // Copies to phototemp.<ext> and compresses it in place. An IOException
                            // ends the whole handling, skipping the viewer and super.
                            FileUtils.copyFile(targetFile, fileWithExtension)
                            copyWithFormat(fileWithExtension, fileWithExtension)
                        } catch (e: IOException) {
                            e.printStackTrace()
                            return
                        }

                        // A null row id means no file may be attached or no feature is loaded. The
                        // copied photo then stays as a temporary file.
                        val rowId = insertAttachmentRow()
                        if (rowId != null) {
                            // The new name uses the default "jpg" extension, for example
                            // "img-file-a1.jpg".
                            val localFile = getNewFilenameById(rowId)

                            val newFile = File(tempFolder.absolutePath, localFile)
                            // If the rename fails, the file keeps its temporary name and no
                            // metadata is saved.
                            if (fileWithExtension.renameTo(newFile)) {
                                val date = viewModel.getFileDate(newFile)

                                saveAttachmentMetadata(localFile, date, rowId)
                            }
                        }
                    }
                }
            } else {
                // The camera branch reads phototemp.jpg from the photo folder. moveTempFile brings
                // it over from the camera's cache folder when it is missing, and the file's
                // existence is checked next.
                val file = File(tempFolder.absolutePath, "phototemp.jpg")
                moveTempFile(file)
                copyWithFormat(file, file)

                if (file.exists()) {
                    // The date is read before the rename.
                    val date = viewModel.getFileDate(file)
                    val rowId = insertAttachmentRow()
                    if (rowId != null) {
                        val fileName = getNewFilenameById(rowId)

                        val sourceFile = File(tempFolder.absolutePath, fileName)
                        if (file.renameTo(sourceFile)) {
                            saveAttachmentMetadata(fileName, date, rowId)
                        }
                    }
                }
            }

            // Opens the viewer on the last item, which is expected to be the new attachment, even
            // if saving was skipped. Nothing is opened while the list is empty.
            if (viewModel.getItemCount() > 0) {
                openFeatureViewer(viewModel.getItemCount() - 1)
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Extra metadata goes in first, so the file name and date overwrite any keys of the same name
     * set by a subclass.
     */
    private fun saveAttachmentMetadata(
        localFileName: String,
        date: Date?,
        rowId: String
    ) {
        val fileMap = mutableMapOf<String, Any>()

        addExtraMetadata(fileMap)

        fileMap[getFilenameAttrName()] = localFileName

        if (StringUtils.isNotBlank(getDateAttrName()) && date != null) {
            fileMap[getDateAttrName()] = date.time
        }

        viewModel.saveFeature(getAttachmentType(), rowId, fileMap, true)
    }

    // Copies the camera's temporary photo to the given file if that file does not exist yet
    private fun moveTempFile(file: File): Boolean {
        // The same folder that startCamera gave the camera as its output location.
        val tempFolder2 = PhotoCache.resolveDir(context, appConstants.nonSynchronizedPath, appConstants.cacheKey, true, true)
        var toUpdate = false

        val file2 = File(tempFolder2.absolutePath, "phototemp.jpg")
        // Only a parent folder that exists and cannot be written stops here; a null parent passes.
        if (file.parentFile?.canWrite() == false) {
            Logger.warn(getString(R.string.no_write_permission, getString(R.string.photo_folder)))
            return false
        }
        // Copying happens only when the target is missing and the camera file exists; in every
        // other case false is returned without copying.
        if (!file.exists() && file2.exists()) {
            try {
                // Overwrites the target, and true only if the copy exists afterwards.
                toUpdate = file2.copyTo(file, true).exists()
            } catch (ex: Exception) {
                Logger.error(ex)
                return false
            }
            if (!toUpdate) {
                return false
            }
            try {
                // The camera file is removed only after a good copy; a failure here is only
                // logged.
                file2.delete()
            } catch (ex: Exception) {
                Logger.error(ex)
            }
        }

        return toUpdate
    }

    /**
     * Both callers pass the same file as source and target, so any compression replaces the file
     * in place.
     */
    private fun copyWithFormat(sourceFile: File, targetFile: File) {
        val defaultServerName = ExchangePrefs.getDefaultServerName(requireContext())

        if (defaultServerName != null) {
            // The server name is used as a CompressionLevel name. A value matching no constant
            // leaves the file as it is.
            val level = PhotoCache.CompressionLevel.values().firstOrNull { it.name == defaultServerName }
            if (level != null) {
                PhotoCache.compressAndMove(sourceFile, targetFile, level)
            }
        }
    }

    /**
     * Creates a row whose foreign key attribute holds the loaded feature's id, after the subclass
     * transform. It returns what the view model gives back, or null when attaching is not allowed
     * or no feature is loaded.
     */
    private fun insertAttachmentRow(): String? {
        if (canAttachFile()) {

            val feature = featureViewModel.feature.value
            if (feature != null) {
                return viewModel.insertAttachmentRow(
                    getAttachmentType(), transformAttributes(
                        mapOf(getFkAttrName() to feature.id)
                    )
                )
            }
        }

        return null
    }

    protected open fun canAttachFile(): Boolean {
        return true
    }

    /**
     * Lets a subclass add or replace attributes of the new row before it is inserted.
     */
    protected open fun transformAttributes(attributesMap: Map<String, Any>): Map<String, Any> {
        return attributesMap
    }

    /**
     * For example, type "img", attribute "file" and row id "a1" give "img-file-a1.jpg".
     */
    private fun getNewFilenameById(
        rowId: String,
        fileExt: String = "jpg"
    ) = "${getAttachmentType()}-${getFilenameAttrName()}-$rowId.$fileExt"

    /**
     * Extra attribute keys compared and saved after the viewer returns. The default is none, so
     * only the info attribute is used. feat is passed only when useCustomFileList is true.
     */
    protected open fun getFileAttributes(feat: Feature? = null): List<String> {
        return ArrayList()
    }

    /**
     * False leaves the info attribute name out of the viewer intent.
     */
    protected open fun shouldShowInfo(): Boolean {
        return true
    }

    protected open fun useCustomFileList(): Boolean {
        return false
    }

    private fun onToolbarMenuItem(menuItem: MenuItem): Boolean {
        return onMenuItemSelected(menuItem.itemId)
    }

    /**
     * Routes clicks to onMenuItemSelected, which subclasses can override.
     */
    protected fun setupToolbar(toolbar: Toolbar) {
        toolbar.setOnMenuItemClickListener { onToolbarMenuItem(it) }
    }

    /**
     * Only the storage permission is acted on; a gallery request opens the gallery and anything
     * else starts the camera.
     */
    override fun onRequestPermissionGranted(permission: String) {
        if (permission == storagePermission) {
            if (isGallery) {
                openGallery()
            } else
                startCamera()
        }
    }

    /**
     * Checked rows that fail isDeletableFeature are counted and reported in one dialog; the rest
     * are deleted. For example, with 3 checked and 1 read-only, the dialog reports 1 and 2 are
     * deleted. The adapter resolves each feature's file for the view model.
     */
    protected open fun deleteSelectedFeatures(itemId: Int) {
        if (itemId == DELETE_CHECKED) {
            var countIgnored = 0
            val featuresToDelete = viewModel
                .getCheckedFeatures()
                .filter { feature ->
                    if (!isDeletableFeature(feature)) {
                        countIgnored++
                        false
                    } else {
                        true
                    }
                }.toMutableList()

            if (countIgnored > 0) {
                val msg = resources.getQuantityString(
                    R.plurals.files_not_deletable,
                    countIgnored, countIgnored
                )
                UiHelper.showDialogText(requireContext(), R.string.delete, msg)
            }

            viewModel.deleteFeatures(featuresToDelete) { feature -> fileAdapter.getFile(feature) }
            updateToolbarState()
        }
    }

    /**
     * Used for the toolbar's delete state, and isDeletableFeature falls back to it for the actual
     * delete, so overriding only one lets the two differ.
     */
    protected open fun canDelete(feature2delete: Feature): Boolean {
        return !DatabaseAccess.isReadOnly(feature2delete)
    }

    protected open fun isDeletableFeature(feature2Delete: Feature): Boolean {
        return canDelete(feature2Delete)
    }

    fun openFeatureViewer(position: Int) {
        // The cast makes the list Serializable for putExtra and assumes the view model returns an
        // ArrayList.
        val features = viewModel.getFeatures() as ArrayList<Feature>
        // When the item count is below the list size, the last feature is used; for example, a
        // count of 4 with 5 features gives index 4. Otherwise the given position is used.
        val index = if (viewModel.getItemCount() < features.size) features.size - 1 else position
        val intent = Intent(activity, getViewerClass()).apply {
            putExtra("EXTRA_KEY_START_FEATURE_ID", features[index].id)
            putExtra("EXTRA_KEY_ATTR_NAME_FK", getFkAttrName())
            putExtra("EXTRA_KEY_ATTR_NAME_FILENAME", getFilenameAttrName())
            if (shouldShowInfo())
                putExtra("EXTRA_KEY_ATTR_NAME_INFO", getInfoAttrName())
            // The viewer returns this list, possibly edited, under the same key, and the
            // REQUEST_VIEWER branch of onActivityResult reads it.
            putExtra("EXTRA_KEY_FEATURES", features)
            putExtra("EXTRA_KEY_APP_CONSTANTS", appConstants)
            putExtra("EXTRA_KEY_IS_EDITABLE", isEditable())
            putExtra("EXTRA_KEY_IMAGE_UPLOAD_ID", getImageUploadId())
        }

        startActivityForResult(prepareViewerIntent(intent), REQUEST_VIEWER)

        activity?.overridePendingTransition(
            R.anim.slide_in_right, R.anim.slide_out_left
        )
    }

    protected open fun prepareViewerIntent(intent: Intent): Intent {
        return intent
    }

    /**
     * By default a changed feature is saved only when the fragment is editable.
     */
    protected open fun shouldUpdateFeature(feature2update: Feature): Boolean {
        return isEditable()
    }

    protected open fun getViewerClass(): Class<out FileDataViewerActivity> {
        return FileDataViewerActivity::class.java
    }

    protected open fun isEditable(): Boolean {
        return true
    }

    /**
     * The plural form is chosen by size. Confirming deletes and then dismisses the dialog, and
     * cancelling only dismisses it.
     */
    private fun showDeleteConfirmDialog(itemId: Int, size: Int) {
        context?.let {
            val builder = AlertDialog.Builder(it)
            builder.setTitle(getString(R.string.delete))
            builder.setMessage(it.resources.getQuantityString(R.plurals.delete_files_question, size))
            builder.setPositiveButton(getString(R.string.yes)) { dialog, _ -> onDeleteConfirmed(itemId, dialog) }
            builder.setNegativeButton(getString(R.string.cancel)) { dialog, _ -> onDeleteCancelled(dialog) }
            builder.create().show()
        }
    }

    private fun onDeleteConfirmed(itemId: Int, dialog: DialogInterface) {
        deleteSelectedFeatures(itemId)
        dialog.dismiss()
    }

    private fun onDeleteCancelled(dialog: DialogInterface) {
        dialog.dismiss()
    }

    /**
     * The adapter gets this fragment as its listener, so row actions arrive in onFeatureAction.
     */
    protected open fun createFileService(): FileListAdapter {
        return FileListAdapter(
            requireContext(),
            this,
            getFilenameAttrName(),
            getDateAttrName(),
            getInfoAttrName(),
            appConstants
        )
    }

    /**
     * The three request codes differ so onActivityResult can tell the viewer from camera and
     * gallery; DELETE_CHECKED is an action id passed to deleteSelectedFeatures.
     */
    companion object {
        private const val REQUEST_VIEWER = 57
        private const val TAKE_PHOTO = 58
        private const val PICK_IMAGE = 59
        private const val DELETE_CHECKED = 60
    }
}
