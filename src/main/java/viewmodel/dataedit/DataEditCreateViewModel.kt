/*
 * Backs a screen that creates or edits one feature. The first read of feature builds its LiveData
 * and starts a coroutine that loads the feature from the repository and posts it, so observers see
 * null until that finishes. Geometry and attribute edits act on that loaded instance, and
 * hasChanges compares it with the clone kept by setOriginalFeature. closeActivity sends a one-shot
 * event that the screen collects, and the stored result code is also passed to the repository when
 * loading.
 */
package viewmodel.dataedit

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.attachment.FeatureRepository
import app.config.AppConstants
import app.feature2.FeatureRequest
import de.garverex.android.feature.Feature
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.receiveAsFlow
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.Point

open class DataEditCreateViewModel(
    application: Application,
    private val qd: FeatureRequest,
    private val constants: AppConstants,
    private val createMode: Boolean,
) : AndroidViewModel(application) {

    sealed class ViewModelEvent {
        data class OnActivityClosed(val resultCode: Int, val msg: String?) : ViewModelEvent()
    }

    /**
     * The channel has default rendezvous capacity, so send suspends until a collector takes the
     * event, and receiveAsFlow hands each event to only one collector.
     */
    private val events = Channel<ViewModelEvent>()
    val eventsFlow = events.receiveAsFlow()

    protected fun createRepository(
        constants: AppConstants,
        createMode: Boolean
    ): FeatureRepository =
        FeatureRepository(getApplication(), constants, createMode)

    private val featureRepository = createRepository(constants, createMode)

    private val pendingIds = mutableSetOf<UUID>()

    private lateinit var featureListQD: FeatureRequest

    private var editedFeature: Feature? = null

    private var resultCode = 2

    /**
     * ---------------------
     * properties
     * ---------------------
     */
    private val featureLiveData: MutableLiveData<Feature> by lazy {
        // The load starts while the lazy initializer runs, and the loaded value arrives later
        // through postValue.
        MutableLiveData<Feature>().also {
            loadFeature(qd, constants, createMode)
        }
    }

    val feature: LiveData<Feature>
        get() = featureLiveData

    private val featureList: MutableLiveData<List<Feature>> by lazy {
        MutableLiveData<List<Feature>>().also {
            refreshFeatureList()
        }
    }

    /**
     * ---------------------
     * public
     * ---------------------
     */

    fun closeActivity(resultCode: Int, msg: String?): Job = viewModelScope.launch {
        events.send(ViewModelEvent.OnActivityClosed(resultCode, msg))
    }

    /**
     * Sets the loaded feature's geometry to a point at the given coordinate;
     * returns false if the coordinate is missing or not a number.
     */
    fun updateGeometry(coordinate: Coordinate?): Boolean {
        if(coordinate == null || coordinate.x.isNaN() || coordinate.y.isNaN())
            return false
        val p: Point = GeometryFactory().createPoint(coordinate)
        // If no feature has loaded yet, nothing changes, but true is still returned.
        val feature = feature.value
        if(feature != null) {
            feature.setGeometry(p)
            // Reassigning the same instance notifies observers of the new geometry; setValue must
            // run on the main thread.
            featureLiveData.value = feature
        }
        return true
    }

    fun getResultCode(): Int {
        return resultCode
    }

    /**
     * Determine if the user has edited feature values from those which existed
     * when first loaded
     */
    fun hasChanges(): Boolean {
        val feature = feature.value
        if (feature != null) {
            val attributeCount = feature.getFeatureType().getAttributeCount()
            val fields = 0 until attributeCount
            // Each attribute index is compared with the baseline clone. For example, before [a,
            // null, c] and after [a, null, d] returns true at index 2, while two nulls count as
            // equal. Without a baseline, every non-null attribute counts as a change.
            fields.forEach { index ->
                val before = editedFeature?.getAttribute(index)
                val after = feature.getAttribute(index)
                if (before != null || after != null) {
                    if (before == null || after == null) {
                        return true
                    } else if (!before.equals(after)) {
                        return true
                    }
                }
            }
        }

        return false
    }

    fun isValid(): Boolean =
        feature.value?.let { featureRepository.contains(it) } ?: false

    fun setOriginalFeature(feature: Feature) {
        // Only the first call stores a clone, so later calls never move the baseline.
        if (editedFeature == null) {
            editedFeature = feature.cloneFeature(true)
        }
    }

    fun setResultCode(code: Int) {
        resultCode = code
    }

    private fun loadFeature(descriptor: FeatureRequest, constants: AppConstants, createMode: Boolean): Job =
        viewModelScope.launch {
            // Create mode loads on the CPU dispatcher and edit mode on the IO dispatcher;
            // postValue is needed because this block runs off the main thread.
            withContext(if (createMode) Dispatchers.Default else Dispatchers.IO) {
                featureLiveData.postValue(featureRepository.loadFeature(descriptor, resultCode))
            }
        }

    private fun refreshFeatureList() {
        // The load runs on a new plain thread rather than in viewModelScope, so clearing the view
        // model does not cancel it.
        thread { postFeatureList() }
    }

    private fun postFeatureList() {
        featureList.postValue(featureRepository.loadFeatures(featureListQD))
    }
}
