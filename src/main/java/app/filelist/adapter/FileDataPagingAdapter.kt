/*
 * Shows one ViewPager page per Feature, finding each feature's file through FileResolver in the
 * local, synchronized or server cache directory and drawing a thumbnail over a placeholder picked
 * by MIME type. Each page stores its view and placeholder on its feature as "item_view" and
 * "item_placeholder", and later download results read these back. For image files, requestFile may
 * start a download on an IO coroutine while "item_job_is_active" is set on the feature.
 * onModuleFileResult clears that flag, switches to Main, hides the progress layout and reloads the
 * thumbnail.
 */
package app.filelist.adapter


import de.garverex.android.map.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger
import android.content.Context
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.res.ResourcesCompat
import androidx.viewpager.widget.PagerAdapter
import app.util.ConnectionManager
import app.util.PhotoCache
import app.net.status.SessionClient
import de.garverex.android.feature.Feature
import org.apache.commons.io.FileUtils
import app.config.AppConstants
import fileutil.FileResolver
import fileutil.ThumbnailTask
import request.ServerFileRequest
import java.io.File
import java.io.IOException
import kotlin.math.min

/**
 * Paging adapter which implements an view pager to display data.
 */
open class FileDataPagingAdapter(
    protected val context: Context,
    private val moduleId: Int,
    private val fileNameAttr: String,
    private val dateAttr: String?,
    private val constants: AppConstants
) : PagerAdapter() {

    companion object {
        const val PAGE_LIMIT = 8
    }

    private val items = ArrayList<Feature>()
    /**
     * Downloads run on this IO scope; all view work after them is moved to Main in
     * onModuleFileResult.
     */
    private val scope : CoroutineScope = CoroutineScope(Dispatchers.IO)
    private val screenSize : Point = Point()
    /**
     * These directories may be null and are passed to FileResolver as they are; syncDir and
     * serverDir also pick the download target in requestServerFile.
     */
    private val localDir : File? = PhotoCache.getPhotoDir(context, constants.nonSynchronizedPath, constants.cacheKey)
    private val syncDir : File? = PhotoCache.getPhotoDir(context, constants.synchronizedPath, constants.cacheKey)
    private val serverDir : File? = PhotoCache.getPhotoDir(context, constants.serverImageCachePath, constants.cacheKey)
    /**
     * These two values are used only as arguments to getOrLogin and fetchFile in
     * requestServerFile.
     */
    protected val thumbWidth = constants.offset
    protected val thumbHeight = constants.layerId

    init {
        // Read once; the shorter side bounds every page thumbnail, e.g. 1080x2340 gives 1080 for
        // both limits.
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        display.getSize(screenSize)
    }

    /**
     * Clearing "item_view" means requestFile no longer starts downloads for these features; the
     * list itself is returned, not a copy.
     */
    fun releaseItems(): ArrayList<Feature> {
        for(item in items) {
            item.putAttribute("item_view", null)
            item.putAttribute("item_placeholder", null)
        }

        return items
    }

    //<editor-fold desc="ViewPager methods">
    fun addItem(item: Feature) { items.add(item) }

    override fun getCount(): Int = items.size

    /**
     * The page key returned by instantiateItem is the inflated view itself, so identity comparison
     * is enough.
     */
    override fun isViewFromObject(view: View, o: Any): Boolean = view === o

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val layoutInflater = LayoutInflater.from(container.context)
        // Inflated without a parent and added by hand below at index 0.
        val itemView = layoutInflater.inflate(R.layout.pager_item, null)
        val imageView: ImageView = itemView.findViewById<ImageView>(R.id.image)!!
        val file: File? = resolveFile(position)
        val mimeType: String? = if(file != null) getMimeType(file) else null

        val item = items[position]
        // Stored before requestFile runs, because requestFile starts a download only when
        // "item_view" is set.
        item.putAttribute("item_view", itemView)

        val placeholder = ResourcesCompat.getDrawable(context.resources,
            when (mimeType) {
                "image" -> R.drawable.image
                "text" -> R.drawable.text
                "audio" -> R.drawable.audio
                "video" -> R.drawable.video
                else -> R.drawable.generic
            }, null)
        // Kept on the feature so loadThumbnail can tint it and a failed download can swap in the
        // error drawable.
        item.putAttribute("item_placeholder", placeholder)
        container.addView(itemView, 0)

        // Only images may be downloaded; when no download starts, the local file or the
        // placeholder is shown at once.
        if("image" == mimeType && file != null) {
            val started = requestFile(file, position, item, itemView, imageView)
            if(!started) loadThumbnail(file, imageView, item)
        }
        else loadThumbnail(file, imageView, item)

        return itemView
    }

    /**
     * Out-of-range positions give null instead of throwing, e.g. with 3 items position 3 or -1
     * returns null.
     */
    fun getItem(position: Int): Feature? {
        val itemCount = items.size
        return if (position < 0) null else if(position < itemCount)
            items[position] else null
    }

    open fun resolveFile(position : Int) : File? {
        return FileResolver.resolveFile(
            context, constants.cacheKey, items[position], fileNameAttr,
            localDir, syncDir, serverDir
        )
    }


    /**
     * Tries to resolve a file based on the path, registers load result callback and performs the server-request in a
     * separate job.
     *
     * @param file    The file to resolve.
     * @param loadCallback Callback to use for load results. Will be notified in any case.
     * @param force   Forces server-request even if the file already exists.
     *
     * @return <tt>true</tt> it the file needs to be downloaded from server, and it was started, otherwise <tt>false</tt>.
     */
    fun requestFile(
        file: File,
        position: Int,
        fileFeature: Feature,
        itemView: View? = null,
        imageView: ImageView? = null,
        force: Boolean = false,
        loadCallback: ((File?, String?) -> Unit)? = null
    ): Boolean {
        // A download starts only if moduleId differs from the value checked here, the network is
        // up, the file is missing or force is set, the path is not a delete marker and the page
        // has a view.
        if(moduleId != -2147483646 && SessionClient.isNetworkAvailable(context)
            && (force || !file.exists()) && !PhotoCache.isDeleteMarker(file.absolutePath)
            && fileFeature.getAttributeValue("item_view") != null
        ) {
            // "item_view" was checked non-null just above, so the stored view is used when no view
            // is passed.
            val view = itemView ?: fileFeature.getAttributeValue("item_view") as View
            val target = imageView ?: view.findViewById<ImageView>(R.id.image)!!
            requestServerFile(file, position, fileFeature, view, target, loadCallback)
            return true
        }

        // Without a download the callback runs at once with the file's own name, whether or not
        // the file exists.
        loadCallback?.invoke(file, file.name)
        return false
    }

    private fun requestServerFile(file : File, position: Int, feature: Feature, itemView: View,
                                    imageView: ImageView, callback: ((File?, String?) -> Unit)?) {
        // A second request for a feature is skipped while its job is still running.
        if (feature.getAttributeValue("item_job_is_active") == true) {
            return
        }

        // Only the last path segment of the feature's file attribute is requested, e.g.
        // "dir/a.jpg" gives "a.jpg".
        val name = File(items[position].getString(fileNameAttr)).name
        val progressLayout = itemView.findViewById<RelativeLayout>(R.id.progress)!!
        progressLayout.visibility = View.VISIBLE

        // Files under the synchronized path are fetched into syncDir; all others go to serverDir.
        var imageDir: File? = serverDir
        if (file.absolutePath.contains(constants.synchronizedPath)) {
            imageDir = syncDir
        }

        // Set before the launch, so a job that ends at once clears it in onModuleFileResult.
        feature.putAttribute("item_job_is_active", true)
        scope.launch {
            //TODO: add retry-logic here?
            val result = runCatching {
                val client = ConnectionManager.getInstance().getOrLogin(context, thumbWidth)
                ServerFileRequest().fetchFile(
                    context, client, thumbHeight, moduleId, feature.getID(), name,
                    imageDir
                )
            }
            val e = result.exceptionOrNull()

            // runCatching holds either a failure or a success, so exactly one of the two result
            // calls runs.
            if (e != null) {
                onModuleFileResult(file, null, imageView, feature, progressLayout, callback, e)
            }

            if (result.isSuccess) {
                onModuleFileResult(file, name, imageView, feature, progressLayout, callback, null)
            }
        }
    }

    private suspend fun onModuleFileResult(file: File?, result: String?, imageView: ImageView,
                                       feature: Feature, progressLayout: RelativeLayout,
                                       callback: ((File?, String?) -> Unit)?, throwable: Throwable?) {
        // Cleared first, before any UI work, so a new request for this feature can start again.
        feature.putAttribute("item_job_is_active", false)

        // The error drawable replaces the placeholder, and loadThumbnail below shows it.
        if(result == null && throwable != null) {
            Logger.log("could not load image from server! " + throwable.message)
            feature.putAttribute("item_placeholder", ResourcesCompat.getDrawable(context.resources, R.drawable.image_error, null))
        }

        withContext(Dispatchers.Main) {
            // The page may have been built anew while the download ran; its current view is shown.
            val view = feature.getAttributeValue("item_view") as? View
            loadThumbnail(file, view?.findViewById<ImageView>(R.id.image) ?: imageView, feature)
            (view?.findViewById<RelativeLayout>(R.id.progress) ?: progressLayout).visibility = View.GONE
            // The callback gets the downloaded name on success or null on failure, always on Main.
            callback?.invoke(file, result)
        }
    }

    private fun loadThumbnail(file: File?, imageView: ImageView, feature: Feature) {
        val path : String? = file?.absolutePath
        // Existing files whose path contains "serverimagecache" get their modification time set to
        // now; a failure is only logged.
        file?.let { if(it.exists() && it.absolutePath.contains("serverimagecache"))
            try { FileUtils.touch(file) } catch(e: IOException) { Logger.error(e) } }
        val placeholder : Drawable? = feature.getAttributeValue("item_placeholder") as? Drawable

        // The placeholder shows a different color depending on whether the file exists.
        placeholder?.setTint(context.getColor(
            if(file != null && file.exists()) R.color.fileAvailable
            else R.color.fileMissing))

        // Both limits use the shorter screen side stored in the init block.
        val task = ThumbnailTask(
            context, imageView, placeholder, path,
            min(screenSize.x, screenSize.y),
            kotlin.math.min(screenSize.x, screenSize.y), true
        )
        task.execute()
    }
    //</editor-fold>

    /**
     * Determine the mime-type of a file, reduced to the first element (text, image, etc.).
     *
     * @param file the file to resolve the type
     * @return the type (most left element) of the mime-type, e.g. text/plain results in 'text' or null if the file
     * type cannot be resolved
     */
    private fun getMimeType(file: File): String? {
        val map = MimeTypeMap.getSingleton()
        val mimeType = map.getMimeTypeFromExtension(file.extension)
        // Only the part before "/" is kept, e.g. "image/jpeg" gives "image"; an unknown extension
        // gives null and the generic placeholder.
        return mimeType?.substringBefore("/")
    }
}
