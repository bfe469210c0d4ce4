package app.filelist.adapter


import de.garverex.android.map.R
import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.viewbinding.ViewBinding
import app.attachment.FeatureActionListener
import app.binding.ToggleButtonBinding
import app.util.DateFormats
import app.util.PhotoCache
import de.garverex.android.applib.ui.widget.ToggleImageButton
import de.garverex.android.feature.Feature
import app.config.AppConstants
import fileutil.FileResolver
import fileutil.ThumbnailTask
import app.database.DatabaseAccess
import java.io.File
import java.util.Date

/**
 * Adapter for a list of {@link ToggleButtonBinding}.
 * Data is provided as a collection of {@link Feature} where the attributes {@link FileListAdapter#fileNameAttr}
 * and {@link FileListAdapter#fileDateAttr} can be referenced to build a view.
 */
open class FileListAdapter(
    ctx: Context,
    private val listener: FeatureActionListener?,
    attNameFile: String,
    attNameFileDate: String,
    attNameInfo: String,
    private val constants: AppConstants,
    diffCallback : DiffUtil.ItemCallback<Feature> = FeatureDiffCallback()
) : DiffListAdapter(diffCallback) {

    //<editor-fold desc="init">
    companion object {
        /**
         * Not used anywhere in this adapter.
         */
        const val CACHE_SIZE = 8
    }

    private val context : Context = ctx
    private val fileNameAttr : String = attNameFile
    private val fileDateAttr : String = attNameFileDate
    private val infoAttr : String = attNameInfo
    /**
     * Resolved once at construction; getFile passes these three directories to FileResolver on
     * every bind, so each may be null if PhotoCache finds no directory.
     */
    private val localDir : File? = PhotoCache.getPhotoDir(ctx, constants.nonSynchronizedPath, constants.cacheKey)
    private val syncDir : File? = PhotoCache.getPhotoDir(ctx, constants.synchronizedPath, constants.cacheKey)
    private val serverDir : File? = PhotoCache.getPhotoDir(ctx, constants.serverImageCachePath, constants.cacheKey)

    //</editor-fold>

    // defines how to handle the onclick event
    private fun onItemClick(item: Feature, v: View?) {
        // Row clicks always report action id 0, while toggle changes report the button's view id,
        // so a listener can tell the two apart only if the toggle's id is never 0.
        listener?.onFeatureAction(0, item)
    }

    /**
     * Binds a checked button to the view by setting an item listener and defining the state
     * of the button by mapping from the item attribute "isChecked".
     */
    private fun bindChecked(binding: ToggleButtonBinding, item: Feature) {
        val toggleButton = binding.toggleButton
        // The listener is removed while the checked state is applied and set again afterwards,
        // so binding does not call onCheckedChanged.
        toggleButton.setOnCheckedChangeListener(null)

        // A missing or non-Boolean "isChecked" value is shown as unchecked.
        val isChecked = item.getAttributeValue("isChecked") as? Boolean
        toggleButton.setCheckedWithAnimation(isChecked ?: false, true)
        toggleButton.setOnCheckedChangeListener { buttonView, isChecked ->
            onCheckedChanged(item, buttonView, isChecked)
        }

        // Linked items show no label on the toggle; unlinked items show "+".
        if(DatabaseAccess.isLinked(item)) {
            toggleButton.setText("");
        } else {
            toggleButton.setText("+");
        }
    }

    /**
     * Defines how to handle change events of the internal toggle button.
     * Stores the button state to the item attribute "isChecked" and calls the user defined listener.
     */
    private fun onCheckedChanged(item: Feature, buttonView: ToggleImageButton, isChecked: Boolean) {
        item.putAttribute("isChecked", isChecked)
        listener?.onFeatureAction(buttonView.id, item)
    }

    /**
     * Binds the formatted info-date value to the list item.
     */
    private fun bindDate(binding: ToggleButtonBinding, item: Feature) {
        val textDate = binding.titleText
        textDate.text = formatDate(item)
    }

    /**
     * Binds the formatted info value to the list item.
     */
    private fun bindInfo(binding: ToggleButtonBinding, item: Feature) {
        // With a blank info attribute name the subtitle is left untouched, so a recycled view
        // keeps whatever text it had before.
        if (!infoAttr.isBlank()) {
            val textInfo = binding.subtitleText
            textInfo.text = FileResolver.getInfoText(item, fileNameAttr, infoAttr)
        }
    }

    /**
     * Binds the file name to the list item detail text.
     */
    private fun bindName(binding: ToggleButtonBinding, item: Feature) {
        val file = getFile(item)
        val text = file?.name ?: ""
        val textDetail = binding.detailText
        textDetail.text = text
    }

    /**
     * Applies the proper file type symbol to the list item.
     */
    private fun bindThumbnail(binding: ToggleButtonBinding, item: Feature) {
        val imageView = binding.icon

        val rId : Int
        val file = getFile(item)

        var mimeType : String? = null
        // Without a file, or with an unknown extension, the mime group stays null and the generic
        // icon is used.
        file?.let { mimeType = getMimeType(it) }

        when(mimeType) {
            "video" -> rId = R.drawable.video
            "text" -> rId = R.drawable.text
            "image" -> {
                // Image rows hand the work to ThumbnailTask at a fixed 256 by 256 size and return
                // early, so the grey tint for missing files below is never applied to them.
                imageView.clearColorFilter()
                ThumbnailTask(context, imageView, ContextCompat.getDrawable(context,
                    R.drawable.image), file?.absolutePath, 256, 256, false
                ).execute()
                return
            }
            "audio" -> rId = R.drawable.audio
            else -> rId = R.drawable.generic

        }

        if (rId != null) {
            imageView.setImageResource(rId)

            // color the symbol in grey for files that do not exist
            val themeAttributeColor : Int = when (file?.exists()) {
                true -> R.color.fileAvailable
                else -> R.color.fileMissing
            }
            imageView.setColorFilter(
                context.getColor(themeAttributeColor),
                PorterDuff.Mode.SRC_IN
            )
        }
    }

    //<editor-fold desc="DiffListAdapter methods overrides">
    // create a new view
    override fun createBinding(viewGroup: ViewGroup): ViewBinding {
        return ToggleButtonBinding.inflate(LayoutInflater.from(viewGroup.context), viewGroup, false)
    }

    override fun onCreateChangedItemContent(item: Feature, binding: ViewBinding, changedContentValues: List<Any>) {
        // Every payload entry is read; each must be a list of changed field names such as
        // attribute names or "file_thumbnail_changed", or the cast fails.
        val fields = changedContentValues.flatMap { it as List<*> }
        val b = binding as ToggleButtonBinding

        // The attribute names are compared against the payload entries in the order listed, so if
        // two configured names are equal only the first branch runs for that field.
        for(f in fields) when (f) {
            "isChecked" -> bindChecked(b, item)
            fileDateAttr -> bindDate(b, item)
            fileNameAttr -> bindName(b, item)
            infoAttr -> bindInfo(b, item)
            "file_thumbnail_changed" -> bindThumbnail(b, item)
        }
    }

    override fun onCreateItemContent(item: Feature, binding: ViewBinding) {
        val b = binding as ToggleButtonBinding
        bindDate(b, item)
        bindName(b, item)
        bindInfo(b, item)
        bindThumbnail(b, item)
        // The checked state is bound last, after the text and icon, and it reinstalls the toggle
        // listener on every bind.
        bindChecked(b, item)
        b.root.setOnClickListener { onItemClick(item, it) }
    }
    //</editor-fold>


    //<editor-fold desc="minor utils">
    protected fun getMimeType(file: File): String? {
        val map = MimeTypeMap.getSingleton()
        val mimeType = map.getMimeTypeFromExtension(file.extension)
        // Keeps only the part before the slash, for example "image/jpeg" gives "image".
        return mimeType?.substringBefore("/")
    }

    /**
     * Formats the file timestamp of an item into the date format used in this list.
     *
     */
    protected fun formatDate(feature: Feature): String {
        if(!fileDateAttr.isBlank()) {
            // the file date attribute is expected to hold a java.util.Date
            val d = feature.getAttribute(fileDateAttr)
            // Any value that is not a Date, including null, gives an empty string.
            return if (d is Date) DateFormats.formatDate(d as Date?) ?: "" else ""
        }
        else return ""
    }

    /**
     * Get the file for a list item.
     */
    fun getFile(feature: Feature): File? {
        return FileResolver.resolveFile(
            context, constants.cacheKey, feature, fileNameAttr,
            localDir, syncDir, serverDir
        )
    }
    //</editor-fold>

    //<editor-fold desc="helper">
    protected open class FeatureDiffCallback : DiffListAdapter.DiffItemCallback() {

        override fun getChangePayload(oldFeature: Feature, newFeature: Feature): Any? {
            val superPayload = super.getChangePayload(oldFeature, newFeature)
            // Adds to the payload of the base callback, or starts a new list if that payload is
            // not a list.
            val payload = (superPayload as? List<Any>)?.toMutableList() ?: mutableListOf()

            if(oldFeature.getAttributeValue("file_thumbnail_changed")
                != newFeature.getAttributeValue("file_thumbnail_changed")) {
                payload.add("file_thumbnail_changed")
            }

            // Returning null when nothing changed lets DiffUtil fall back to a full rebind instead
            // of a partial one.
            return if (payload.isEmpty()) null else payload
        }
    }
    //</editor-fold>
}
