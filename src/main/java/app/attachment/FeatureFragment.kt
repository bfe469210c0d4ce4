/*
 * Base fragment that inflates a layout, offers a view stub hook, and feeds subclasses feature
 * updates from an activity-scoped view model. In onCreateView the shared feature LiveData calls
 * onFeatureChanged for each non-null value and onFeatureChosen once through observeOnce. A
 * collector tied to the view lifecycle forwards permission events from the fragment's own view
 * model to the AppRegistry created in onCreate. GNSS fixes arriving through onPosition overwrite
 * the feature geometry, and isClickTooFast gives subclasses a shared two-second click throttle.
 */
package app.attachment


import de.garverex.android.map.R
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import app.config.AppConstants
import app.config.observeOnce
import app.gnss.GnssFix
import app.gnss.GnssLocationProvider
import logging.Logger
import app.mapintent.LocationRequestHelper
import app.registry.AppRegistry
import de.garverex.android.feature.Feature
import kotlinx.coroutines.launch
import viewmodel.dataedit.DataEditCreateViewModel

abstract class FeatureFragment :
    Fragment(),
    GnssLocationProvider.PositionCallback {
    /**
     * Created in onCreate, so it is set before onCreateView starts the collector that uses it;
     * reading it earlier throws.
     */
    protected lateinit var permissionResultHandler: AppRegistry

    protected open val permissionViewModel: FeatureFragmentViewModel by viewModels()
    /**
     * Activity-scoped, so every fragment of the same activity shares one feature, while
     * permissionViewModel above is kept per fragment.
     */
    protected open val featureViewModel: DataEditCreateViewModel by activityViewModels()

    /**
     * Elapsed-realtime milliseconds of the last isClickTooFast call, whether that click was
     * accepted or rejected.
     */
    private var lastClickTime: Long = 0
    private var viewStub: ViewStub? = null
    private val stubViewId = R.id.viewStub
    protected var rootView: ViewGroup? = null

    private val layoutResId = R.layout.feature_fragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        permissionResultHandler = AppRegistry(this, permissionViewModel::onPermissionResult, ::onRequestPermissionGranted)
    }

    abstract fun onFeatureChanged(feature: Feature?)

    abstract fun onFeatureRefresh(feature: Feature?)

    protected open fun onFeatureReady() {}

    abstract fun getFeatureLabel(feature: Feature?): String?

    abstract val mapView: AppConstants?

    val appConstants: AppConstants get() = mapView!!

    abstract fun getSelectedIconRes(): Int

    abstract fun getIconRes(): Int

    abstract fun onFeatureChosen(feature: Feature?)

    open val featureTitle: String? get() = null

    open fun onFeatureAction(
        feature: Feature?,
        actionName: String?,
        value: String,
        featureId: Int,
        isChecked: Boolean,
    ) {
    }

    open val layoutResourceId: Int get() = layoutResId

    override fun onCreateView(
        inflater: LayoutInflater,
        group: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val v = inflater.inflate(layoutResourceId, group, false)
        // The cast throws if the root of the inflated layout is not a ViewGroup.
        rootView = v as ViewGroup
        val stubView = v.findViewById<View>(stubViewId)
        // onStubInflated runs only when the layout contains a view with the stub id.
        if (stubView != null) {
            viewStub = stubView as ViewStub
            onStubInflated(stubView)
        }

        val liveData = featureViewModel.feature
        liveData.observe(viewLifecycleOwner) {
            // Null values never reach onFeatureChanged.
            if (it != null) onFeatureChanged(it)
        }
        observeOnce(liveData, viewLifecycleOwner) { feature -> onFeatureChosen(feature) }

        // Launched in the view's lifecycleScope, so the collector ends when the view is
        // destroyed and each new view starts a fresh one.
        viewLifecycleOwner.lifecycleScope.launch {
            permissionViewModel.permissionFlow.collect {
                permissionResultHandler.handlePermissionEvent(it)
            }
        }

        return v
    }

    protected open fun onStubInflated(stub: ViewStub) {}

    protected open fun onRequestPermissionGranted(permission: String) {}

    /**
     * viewId defaults to the gpsButton id; the safe cast leaves the ImageView null when rootView
     * is null or the id finds no ImageView.
     */
    open fun createGpsHelper(viewId: Int? = null) = LocationRequestHelper(
        activity,
        this,
        (rootView?.findViewById<View>(viewId ?: R.id.gpsButton) as?  ImageView),
        mapView,
    )

    override fun onPosition(gpsLocation: GnssFix) {
        // Each fix replaces the feature geometry with the fix coordinate in the shared view model.
        featureViewModel.updateGeometry(gpsLocation.coordinate)
    }

    // Returns true when called again within 2 seconds of the previous click
    protected fun isClickTooFast(): Boolean {
        val now = SystemClock.elapsedRealtime()
        // Example: previous click at 10000 ms and now 11500 ms gives 1500 < 2000, so this click
        // counts as too fast.
        val isFast = (now - lastClickTime < 2000L)
        if (isFast) Logger.debug("Multiple click executed! Time difference (ms): ${now - lastClickTime}")
        // Updated even for rejected clicks, so steady tapping less than two seconds apart keeps
        // being rejected.
        lastClickTime = now
        return isFast
    }
}
