/*
 * Fragment-scoped view model that turns permission results into a stream of events.
 * onPermissionResult passes each grant or denial to a PermissionManager in a coroutine bound to
 * the view model's lifetime. permissionFlow exposes that manager's events so FeatureFragment can
 * collect them while its view exists.
 */
package app.attachment

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.permission.PermissionEvent
import app.permission.PermissionManager
import de.garverex.android.feature.Feature
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

open class FeatureFragmentViewModel(application: Application) : AndroidViewModel(application) {
    private val eventCollector = Channel<Any>()
    private val permissionEvent = eventCollector.receiveAsFlow()

    private val permissionManager: PermissionManager = PermissionManager()
    val permissionFlow: Flow<PermissionEvent> = permissionManager.events()
    fun onPermissionResult(
        permission: String,
        isGranted: Boolean,
    ) {
        viewModelScope.launch { permissionManager.handleResult(permission, isGranted) }
    }

    private val featuresLiveData = MutableLiveData<List<Feature>>()

}
