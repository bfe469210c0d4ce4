/*
 * Holds one feature request and exposes its attachment rows as LiveData; setFeatureRequest must
 * come first, since reload does nothing without a request. Loads run on the IO dispatcher and post
 * their result, while selection is read from each row's "isChecked" attribute rather than stored
 * apart.
 */
package app.attachment

import android.content.ContentResolver
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.feature2.FeatureRequest
import de.garverex.android.feature.Feature
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The attachment rows of a feature: loads them, tracks the checked ones and saves, names and
 * deletes attachments through the repository.
 */
class AttachmentViewModel(private val repository: FeatureRepository) : ViewModel() {

    private var request: FeatureRequest? = null
    private val featuresLiveData = MutableLiveData<List<Feature>>()

    fun setFeatureRequest(featureRequest: FeatureRequest) {
        request = featureRequest
    }

    fun getFeaturesLiveData(): LiveData<List<Feature>> {
        reload()
        return featuresLiveData
    }

    private fun reload() {
        // Without a request nothing is queried and the LiveData keeps its last value.
        val current = request ?: return
        viewModelScope.launch(Dispatchers.IO) {
            // postValue because this runs off the main thread; observers get the list later.
            featuresLiveData.postValue(repository.loadFeatures(current))
        }
    }

    /**
     * A copy, empty before the first load, so callers can change it without touching the LiveData.
     */
    fun getFeatures(): ArrayList<Feature> = ArrayList(featuresLiveData.value.orEmpty())

    fun getItemCount(): Int = featuresLiveData.value?.size ?: 0

    /**
     * Only an attribute equal to true counts; a missing or false value leaves a row unchecked.
     */
    fun getCheckedFeatures(): List<Feature> = getFeatures().filter { it.getAttributeValue("isChecked") == true }

    fun getCheckedCount(): Int = getCheckedFeatures().size

    fun updateSelection(feature: Feature) {
        // Swaps in the feature with the same id and sets a new list so observers redraw; setValue
        // must run on the main thread.
        featuresLiveData.value = getFeatures().map { if (it.getID() == feature.getID()) feature else it }
    }

    /** Copies the content behind the uri into a temp file that keeps the extension. */
    fun copyUriToFile(resolver: ContentResolver, uri: Uri): File? {
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri))
            ?: uri.lastPathSegment?.substringAfterLast('.', "")?.takeIf { it.isNotEmpty() }
        // With no extension createTempFile falls back to its default ".tmp" suffix.
        val target = File.createTempFile("attachment", if (extension != null) ".$extension" else null)
        val input = resolver.openInputStream(uri) ?: return null
        input.use { source -> target.outputStream().use { source.copyTo(it) } }
        return target
    }

    /** The EXIF date of an image, else the file's last modification. */
    fun getFileDate(file: File): Date {
        val exifDate = try {
            ExifInterface(file.absolutePath).getAttribute(ExifInterface.TAG_DATETIME)
        } catch (e: Exception) {
            null
        }
        // An unparseable EXIF text falls back to the modification time, which is 0, the epoch, for
        // a missing file.
        return exifDate?.let { runCatching { SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(it) }.getOrNull() } ?: Date(file.lastModified())
    }

    /** Inserts the attachment row and returns its id, null when none was made. */
    fun insertAttachmentRow(type: String, attributes: Map<String, Any>): String? =
        repository.insertRow(type, attributes).takeIf { it.isNotEmpty() }

    /** Reloads at once: the tab opens the viewer on the new last row right after saving. */
    fun saveFeature(type: String, id: String, values: MutableMap<String, Any>, create: Boolean) {
        // toInt throws NumberFormatException for a non-numeric id.
        repository.updateRecord(type, id.toInt(), values, create)
        request?.let { featuresLiveData.value = repository.loadFeatures(it) }
    }

    fun deleteFeatures(features: List<Feature>, fileOf: (Feature) -> File?) {
        for (feature in features) {
            if (repository.exists(feature)) {
                // fileOf may return null to skip a row's file.
                fileOf(feature)?.delete()
            }
        }
        reload()
    }

    fun updateFeatures(features: List<Feature>) {
        reload()
    }
}
