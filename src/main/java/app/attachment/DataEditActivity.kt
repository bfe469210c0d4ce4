package app.attachment


import de.garverex.android.map.R
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import de.garverex.android.feature.Feature
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryCollection
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.LineString
import org.locationtech.jts.geom.Point
import org.locationtech.jts.geom.Polygon
import org.locationtech.jts.io.WKTReader
import app.ui.AndroidUiHelper
import app.ui2.UiHelper
import app.ui2.IntentLauncher
import app.feature.MutableFeature
import app.feature2.FeatureRequest
import app.gnss.GnssFix
import app.gnss.GnssLocationProvider
import app.mapintent.LocationRequestHelper
import app.config.AppConstants
import app.result.ResultCode
import viewmodel.dataedit.DataEditCreateViewModel

/**
 * Base activity for creating and editing point/line/polygon data.
 * Provides toolbars, action buttons, tabbed fragment navigation,
 * GPS integration, and geometry capture via WKT intents.
 * Subclasses implement {@link #createDataSource(int)} and {@link #bindFeature(Feature)}.
 */
abstract class DataEditActivity : BaseActivity(), GnssLocationProvider.PositionCallback {
    lateinit var toolbarBottom: Toolbar
    lateinit var toolbarHeader: Toolbar

    /**
     * Step of the save flow: 0 is normal, 1 means the unsaved-changes dialog has been shown, so a
     * second save or back press cancels instead of asking again.
     */
    private var state = 0
    protected lateinit var inflatedView: View
    private var hasStubView = false

    private var defaultEnabled = true
    private var layoutResId = -1
    /**
     * Int.MIN_VALUE marks that no data id was passed in the intent.
     */
    protected var dataId = Int.MIN_VALUE
        private set

    // The parent data origin, the new child dataset should link to.
    private var parentFeature: Feature? = null

    // Whether the data are edited in offline mode.
    private var offlineMode = true

    private var stubView: View? = null
    private val fragments =  ArrayList<FeatureFragment>()

    private val dialogClickListener:  DialogInterface.OnClickListener =  DialogInterface.OnClickListener { dialog, which ->
        onDialogAction(which)
    }

    /**
     * The view model is created lazily on first access, so dataId, offlineMode and activityConfig
     * must already be set by readIntentExtras before anything touches viewModel, or the data
     * source is built with Int.MIN_VALUE and the default offline flag.
     */
    protected open val viewModel: DataEditCreateViewModel by viewModels(factoryProducer = { ViewModelFactory(this@DataEditActivity) })

    private class ViewModelFactory(private val activity: DataEditActivity) : ViewModelProvider.Factory {
        // Ignores modelClass and always builds a DataEditCreateViewModel, so this factory only
        // serves the viewModel property of this activity.
        override fun <T: ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return DataEditCreateViewModel(activity.application,activity.createDataSource(activity.dataId),
                activity.activityConfig, activity.offlineMode) as T
        }
    }

    protected abstract fun createDataSource(id: Int): FeatureRequest

    /**
     * The id of the tab layout, if more than one fragment is displayed.
     * Must be implemented by subclass in that case.
     *
     * @return the id of the tab layout
     */
    protected open val tabLayoutId: Int
        get() {
            throw UnsupportedOperationException()
        }

    /**
     * The id of the view pager, if more than one fragment is displayed.
     * Must be implemented by subclass in that case.
     *
     * @return the id of the view pager
     */
    protected open val viewPagerId: Int
        get() {
            throw UnsupportedOperationException()
        }

    protected val viewPager: ViewPager
        get() {
            return findViewById<ViewPager>(viewPagerId)!!
        }

    /**
     * Indicates if the header toolbar is used without the navigation icon.
     *
     * @return `true` if no navigation icon is set, otherwise `false`
     */
    protected open val hasHeaderOnly: Boolean
        get() {
            return false
        }

    /**
     * Indicates if the button group with the save and GPS buttons is inflated.
     *
     * @return `true` if the button group is needed, otherwise `false`
     */
    protected open val usesStubView: Boolean
        get() {
            return true
        }

    /**
     * Indicates if the table or form view is in edit mode. True means, that the entered data
     * are editable and can be stored to the database.
     *
     * @return `true` if the view is in edit mode, otherwise `false`
     */
    protected open val isEditMode: Boolean
        get() {
            // Mode 3 is the only read-only mode; every other value, including 10 for the list
            // view, counts as editable.
            return mode != 3
        }

    /**
     * The name for the menu item to finish the editing.
     *
     * @return the name or `null` for the default name
     */
    protected open val primaryTitle: String?
        get() {
            return null
        }

    /**
     * The name for the menu item to finish the editing.
     *
     * @return the name or `null` for the default name
     */
    protected open val secondaryTitle: String?
        get() {
            return null
        }

    /**
     * The mode, if the view is editable, the dataset exists, is created, or is deleted.
     * The mode is kept by the view model.
     */
    protected var mode: Int
        get() {
            return viewModel.getResultCode()
        }
        set(value) {
            viewModel.setResultCode(value)
        }

    /**
     * Accesses the current feature through the ViewModel.
     *
     * @return The current feature or null if not loaded yet.
     */
    val feature: Feature?
        get() = viewModel.feature.value as Feature?

    private fun showSingleFragment(fragment: FeatureFragment) {
        // Separate tags keep a list fragment and a data fragment from being mistaken for each
        // other when the activity is recreated.
        val tag = if (mode == 10)
            "singleListFragment"
        else
            "singleDataFragment"

        if (findViewById<View?>(R.id.fragment_container) != null) {
            // After recreation the fragment manager already holds the fragment under this tag, so
            // replacing it again would discard its restored state.
            val restored = supportFragmentManager.findFragmentByTag(tag)
            if (restored == null) {
                supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment, tag).commit()
            } else {
                fragments[fragments.indexOf(fragment)] = restored as FeatureFragment
            }
        }
    }

    private fun setupViewPager() {
        val tabLayout = findViewById<TabLayout>(tabLayoutId)!!
        tabLayout.setTabIconTint(ContextCompat.getColorStateList(this, R.color.tab_icon_tint))
        tabLayout.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(viewPager))

        // Add tabs for each fragment
        for (fragment in fragments) {
            addTab(tabLayout, fragment)
        }

        // sync ViewPager with TabLayout
        val viewPager = findViewById<ViewPager>(viewPagerId)!!
        // Keeping every page alive means all fragments hold views and can receive onFeatureRefresh
        // while not visible; with more pages this costs memory for each one.
        viewPager.offscreenPageLimit = fragments.size // cache all neighbour fragments and surfaces
        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            private var currentFragment: FeatureFragment? = null
            override fun onPageScrollStateChanged(state: Int) {
            }

            // The page being left is refreshed with the current feature before the new page
            // becomes current, so edits made there are written back before switching.
            override fun onPageSelected(position: Int) {
                currentFragment?.onFeatureRefresh(feature)
                currentFragment = fragments[position]
                this@DataEditActivity.onPageSelected(position)
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // solve the case, when the feature has not been filled to the map fragment
                if (currentFragment == null && feature != null) {
                    // Before any page was selected currentFragment is null, which would skip the
                    // refresh of the first page on the first switch.
                    currentFragment = fragments[0]
                }
                val view = currentFocus
                // Clearing focus while scrolling makes a focused input commit its value before its
                // page moves away.
                view?.clearFocus()
            }
        })
        viewPager.adapter = TabPagerAdapter(supportFragmentManager)
    }

    private fun addTab(layout: TabLayout, fragment: FeatureFragment) {
        val tab = layout.newTab().setIcon(createTabIcon(fragment))
        AndroidUiHelper.setTooltip(tab.view, tab.view.id, fragment.featureTitle)
        layout.addTab(tab)
    }

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed; the others stay
     * started because of the offscreen limit.
     */
    private inner class TabPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getCount(): Int {
            return fragments.size
        }

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        // After recreation the fragment manager hands back the restored fragments instead of
        // calling getItem, so those are the ones kept in the list.
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            return super.instantiateItem(container, position).also { fragments[position] = it as FeatureFragment }
        }
    }

    /**
     * Notifies the fragments about feature changes, when e.g. the view of the fragment is not
     * loaded yet to update it later.
     *
     * @param feature the modified and to persist data
     */
    private fun notifyFeatureChanged(feature: Feature?) {
        for (fragment in fragments) {
            fragment.onFeatureRefresh(feature)
        }
    }

    private fun updateActionButtons() {
        // update the state of the save button and the map pin
        if (stubView != null && hasStubView) {
            val button = stubView!!.findViewById<View>(R.id.button_save)!!
            // in edit mode the save button is always active
            button.setEnabled(isEditMode || feature!!.getGeometry() != null)
            // toggle map pin for picking geometry
            val imageButton = stubView!!.findViewById<ImageView>(R.id.image_pin)!!

            // show whether the feature has a geometry
            if (feature?.getGeometry() != null) {
                imageButton.setImageResource(R.drawable.ic_pin_filled)
                imageButton.setVisibility(View.VISIBLE)
                // The tag text records whether a geometry is set, independently of the icon.
                imageButton.setTag(getString(R.string.geometry_set))
            } else {
                imageButton.setImageResource(R.drawable.ic_pin_empty)
                imageButton.setVisibility(View.VISIBLE)
                imageButton.setTag(getString(R.string.geometry_missing))
            }
        }
    }


    /**
     * Asks the fragments for the label of the first field that needs to be corrected.
     *
     * @return `null` if the values are correct, otherwise a label of the first field
     * that needs to be corrected first.
     */
    private fun getValidationError(feature: Feature?): String? {
        for (fragment in fragments) {
            val label = fragment.getFeatureLabel(feature)
            if (label != null) {
                return label
            }
        }
        return null
    }

    /**
     * Pushes all form values into the feature and reports whether anything differs from the
     * original; outside edit mode nothing can change, so false is returned.
     */
    private fun saveFeature(): Boolean {
        // notify every fragment to store their modified values - should do according to focus changed listener - but this does not always work
        if (isEditMode) {
            val feature = this.feature
            if (feature != null) {
                notifyFeatureChanged(feature)
                onFeatureReady(feature)
            }
            return viewModel.hasChanges()
        }
        return false
    }

    private fun parseGeometry(extras: Bundle, key: String): Geometry? {
        // Throws if the extra is present but not a String or not valid WKT.
        return if (extras.containsKey(key)) WKTReader().read(extras[key] as String) else null
    }

    /**
     * Init activity by extras from intent.
     */
    protected open fun readIntentExtras() {
        layoutResId = intent.getIntExtra("EDIT_CREATE_ACTIVITY_LAYOUT_KEY", Int.MIN_VALUE)
        // Without a layout the content stub cannot be inflated, so a missing extra fails fast here
        // rather than later in setupToolbars.
        if (layoutResId == Int.MIN_VALUE) {
            throw IllegalArgumentException("Missing layout definition in intent of DataEditCreateActivity.")
        }
        dataId = intent.getIntExtra("EDIT_CREATE_ACTIVITY_DATA_ID", Int.MIN_VALUE)
        parentFeature = intent.getSerializableExtra("EXTRA_KEY_PARENT_DATA_FEATURE") as Feature?
        offlineMode = intent.getBooleanExtra("EDIT_CREATE_OFFLINE_MODE", true)

        // set mode to edit, if not otherwise defined
        mode = intent.getIntExtra("EDIT_CREATE_ACTIVITY_MODE", 2)
        // The setter stores the intent mode in the view model, then the value is read back so the
        // field reflects whatever the view model keeps; a recreated activity therefore sees the
        // retained result code rather than a fresh default.
        mode = viewModel.getResultCode()
    }

    /**
     * Called when another tab page is selected.
     */
    protected open fun onPageSelected(position: Int) {
    }

    /**
     * Initialize all screen elements. Called before views will be populated by data.
     */
    protected open fun setupToolbars() {
        // Set the native support action bar to custom style
        toolbarHeader = findViewById<Toolbar>(R.id.toolbar_header)!!
        if (!hasHeaderOnly) {
            toolbarHeader.setNavigationIcon(R.drawable.ic_navigation)
        }

        setSupportActionBar(toolbarHeader)

        toolbarBottom = findViewById<Toolbar>(R.id.toolbar_bottom)!!
        if (mode == 10) {
            toolbarBottom.setVisibility(View.GONE)
        } else {
            toolbarBottom.setOnMenuItemClickListener { item ->
                if (isRepeatedClick()) false else onOptionsAction(item)
            }
            AndroidUiHelper.inflateMenu(menuInflater, R.menu.action_save_cancel, toolbarBottom.getMenu(), true,
                primaryTitle, secondaryTitle)
        }


        stubView = inflateStubView()

        val viewStub = findViewById<ViewStub>(R.id.content_stub)!!
        viewStub.setLayoutResource(layoutResId)
        inflatedView = viewStub.inflate()
    }

    override fun onPosition(gpsLocation: GnssFix) {
        // actualize the feature and redraw geometry, when position changes
        // the new geometry to be persisted, when saving is confirmed
        if (viewModel.updateGeometry(gpsLocation.coordinate)) {
            updateActionButtons()
        }
    }

    open fun onDialogAction(which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> onSaveClicked()
            DialogInterface.BUTTON_NEUTRAL -> onFinishRequested()
            DialogInterface.BUTTON_NEGATIVE -> cancelEdit()
        }
    }

    /**
     * Handler for the toolbar items. The action depends on the mode.
     *
     * @param item the selected menu item
     * @return `true`, if this handler was responsible and the item has been processed
     */
    protected open fun onOptionsAction(item: MenuItem): Boolean {
        if (item.getItemId() == R.id.action_save) {
            // A second save press while the dialog step is active, or a save with no changes,
            // cancels directly; otherwise the unsaved-changes dialog is opened.
            if (state == 1 || !saveFeature()) {
                onDialogAction(DialogInterface.BUTTON_NEGATIVE)
            } else {
                setCurrentStep(1)
            }
            return true
        }
        if (item.getItemId() == R.id.action_discard) {
            onDialogAction(DialogInterface.BUTTON_NEUTRAL)
            return true
        }
        if (item.getItemId() == R.id.action_finish) {
            onDialogAction(DialogInterface.BUTTON_POSITIVE)
            return true
        }

        return false
    }

    protected open fun saveData(): Boolean {
        // Mode 3 is included explicitly so a read-only view still reports the save result to its
        // fragments.
        if (isEditMode || mode == 3) {
            val feature: Feature? = this.feature
            // An unsaved feature without an id passes an empty row number.
            val rowNum = feature?.getID() ?: ""
            val success = viewModel.isValid()

            // notify every fragment about the result of saving
            for (fragment in fragments) {
                fragment.onFeatureAction(feature, null, rowNum, mode, success)
            }

            onSaveFinished(feature, null, rowNum, mode, success)
            if (success) {
                // set the original state for modification checks to the saved feature
                if (feature != null) {
                    // Resetting the original to the saved feature makes later change checks
                    // compare against what was stored.
                    viewModel.setOriginalFeature(feature)
                }
            }
            return success
        } else {
            return false
        }
    }

    /**
     * Creates a result intent for the calling Activity containing
     * the data origin identifier and the result code.
     *
     * @param resultCode the identifier, if the editing was finished successfully or cancelled
     */
    fun finishWithResult(resultCode: Int) {
        // return the result of the editing activity through a result intent
        val sendBackIntent = Intent()

        sendBackIntent.putExtra("EDIT_CREATE_ACTIVITY_DATA_ID", dataId)
        if (mode != 10) {
            // The list mode returns no feature; in other modes a feature that is not a
            // MutableFeature is sent as null.
            sendBackIntent.putExtra("EDIT_CREATE_ACTIVITY_FEATURE", feature as? MutableFeature)
        }
        sendBackIntent.putExtra("EDIT_CREATE_ACTIVITY_MODE", mode)
        setResult(resultCode, prepareResultIntent(sendBackIntent, resultCode))
        finish()
    }

    /**
     * Sets the step of the activity. Step 1 opens the dialog for unsaved changes.
     *
     * @param step The number of the step to set the state of the activity.
     */
    protected fun setCurrentStep(step: Int) {
        // Setting the same step again does nothing, so the dialog is never opened twice.
        if (state == step) {
            return
        }

        state = step
        if (state == 1) {
            showDiscardDialog()
        }
    }

    protected open fun showDiscardDialog() {
        val dialog: Dialog = AlertDialog.Builder(this)
            .setMessage(resources.getString(R.string.dialog_unsaved_changes))
            .setPositiveButton(resources.getString(R.string.dialog_save),
                dialogClickListener)
            .setNegativeButton(resources.getString(R.string.dialog_discard),
                dialogClickListener).create()
        // The dialog cannot be dismissed without choosing save or discard, so state 1 always ends
        // in one of those actions.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * Updates the menu item states according to the current mode.
     */
    protected open fun updateMenuVisibility() {
        // hide the save and cancel buttons if not in edit mode
        if (toolbarBottom.getVisibility() == View.VISIBLE) {
            // save button
            toolbarBottom.getMenu().findItem(R.id.action_finish).setVisible(isEditMode)
            // cancel button
            toolbarBottom.getMenu().findItem(R.id.action_save).setVisible(isEditMode)
            // close button
            toolbarBottom.getMenu().findItem(R.id.action_discard).setVisible(!isEditMode)
        }
    }

    /**
     * Displays the loaded feature.
     *
     * @param feature - the feature to display.
     */
    protected abstract fun bindFeature(feature: Feature?)

    /**
     * Executed before the feature is checked for changes or validated,
     * so that the form values are stored to the feature.
     *
     * @param feature - the feature to be read
     */
    protected abstract fun onFeatureReady(feature: Feature?)

    /**
     * The result intent to be provided to the caller activity.
     *
     * @param sendBackIntent the intent containing data view id and result code
     * @param result         the identifier, if the editing was finished successfully or cancelled
     * @return the result intent to be delivered
     */
    open fun prepareResultIntent(sendBackIntent: Intent, result: Int): Intent {
        return sendBackIntent
    }

    open fun cancelEdit() {
        // notify system about currently not saved modifications
        onEditCancelled(feature, mode)
        finishWithResult(RESULT_CANCELED)
    }

    /**
     * Form values are stored into the feature first so validation sees the latest input; field
     * errors are reported before geometry errors and only one toast is shown.
     */
    protected open fun validateBeforeSave(): Boolean {
        notifyFeatureChanged(feature)
        onFeatureReady(feature)

        // check all the fields which are relevant for the edited feature
        val errorMsg = getValidationError(feature)
        if (errorMsg != null && errorMsg.length > 0) {
            // display toast to inform user about missing field
            UiHelper.showShortToastText(this, errorMsg)
            return false
        }

        // check the geometry
        val geometryErrorMsg = getGeometryError(feature)
        if (geometryErrorMsg != null && geometryErrorMsg.length > 0) {
            // display toast to inform user about the geometry
            UiHelper.showShortToastText(this, geometryErrorMsg)
            return false
        }

        return true
    }

    /**
     * Close action. Finishes without saving and with the close result code.
     */
    open fun onFinishRequested() {
        // Result code 10 tells the caller the view was closed without saving, distinct from
        // RESULT_OK and RESULT_CANCELED.
        finishWithResult(10)
    }

    protected abstract fun getGeometryError(feature: Feature?): String?

    open fun onSaveClicked() {
        if (!validateBeforeSave()) {
            return
        }
        // store the data and finish on success
        if (saveData()) {
            finishWithResult(RESULT_OK)
        } else {
            UiHelper.toastResAsync(this, R.string.error_saving)
        }
    }

    /**
     * Inflates the button group with the save and GPS buttons.
     *
     * @return the view including ids and texts for the existing controls
     */
    protected open fun inflateStubView(): View? {
        var view: View? = null
        if (this.usesStubView) {
            // inflate the button group
            AndroidUiHelper.inflateClickableStub(
                findViewById<ViewStub>(R.id.button_stub)!!,
                R.layout.button_group
            ) { clicked ->
                if (clicked.id == R.id.button_save) {
                    // the save button needs no action here
                } else if (clicked.id == R.id.button_gps) {
                    // start or stop the gps listener
                    createGpsController().toggle()
                }
            }

            // Marks that the button group exists, so updateActionButtons may look up its buttons.
            hasStubView = true
            view = findViewById<View?>(R.id.button_stub)
        }
        return view
    }

    /**
     * Executed when editing was cancelled.
     *
     * @param feature - feature to refresh in fragments
     * @param mode    - view mode of the activity
     */
    protected open fun onEditCancelled(feature: Feature?, mode: Int) {
    }

    /**
     * Executed when saving was confirmed.
     *
     * @param feature - saved feature
     * @param message message resulting from save
     * @param rowNum  row number of the entry
     * @param mode    mode of the activity
     * @param result  result of saving
     */
    protected open fun onSaveFinished(
        feature: Feature?,
        message: String?,
        rowNum: String,
        mode: Int,
        result: Boolean
    ) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 1 is the geometry capture; each WKT extra is expected to be a
        // GeometryCollection of one element type, and a wrong type throws a ClassCastException.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            // store geometry
            var geometry: Geometry? = null
            val extras = data.getExtras()
            if (extras != null) {
                val points = parseGeometry(extras, "de.garverex.intent.extra.geoms.points.wkt")
                val line = parseGeometry(extras, "de.garverex.intent.extra.geoms.line.wkt")
                val polygon = parseGeometry(extras, "de.garverex.intent.extra.geoms.polygon.wkt")

                // combine all objects to one geometry collection
                val geometries: MutableList<Geometry?> = ArrayList<Geometry?>()

                // bit flags of the contained geometry types: 1 points, 2 lines, 4 polygons
                var type = 0
                if (points != null) {
                    val collection = points as GeometryCollection?
                    for (i in 0..<collection!!.getNumGeometries()) {
                        val point = collection.getGeometryN(i) as Point
                        geometries.add(point)
                    }
                    type += 1
                }
                if (line != null) {
                    val collection = line as GeometryCollection?
                    for (i in 0..<collection!!.getNumGeometries()) {
                        val point = collection.getGeometryN(i) as LineString
                        geometries.add(point)
                    }
                    type += 2
                }
                if (polygon != null) {
                    val collection = polygon as GeometryCollection?
                    for (i in 0..<collection!!.getNumGeometries()) {
                        val point = collection.getGeometryN(i) as Polygon
                        geometries.add(point)
                    }
                    type += 4
                }

                val fac = GeometryFactory()
                // A single element is used as is, not wrapped in a collection; when all extras are
                // empty no geometry is set and the feature keeps its old one.
                geometry = if (geometries.size == 1)
                        geometries[0]
                    else if (geometries.size > 1)
                        when (type) {
                            1 -> fac.createMultiPoint(geometries.map { geom -> geom as Point }.toTypedArray())
                            2 -> fac.createMultiLineString(geometries.map { geom -> geom as LineString }.toTypedArray())
                            4 -> fac.createMultiPolygon(geometries.map { geom -> geom as Polygon }.toTypedArray())
                            else -> fac.createGeometryCollection(geometries.toTypedArray())
                        }
                    else
                        null
            }

            if (geometry != null) {
                // update and verify the data of the feature
                val feature: Feature? = this.feature
                feature?.setGeometry(geometry)

                updateActionButtons()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // Back follows the save button: unchanged data or a repeated press cancel, changed data
        // open the dialog first.
        if (state == 1 || !saveFeature()) {
            cancelEdit()
        } else {
            setCurrentStep(1)
        }

        // The back animation runs even when the dialog is shown and the activity stays open.
        overridePendingTransition(R.anim.back_enter, R.anim.back_exit)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Intent extras are read before the toolbars because setupToolbars needs layoutResId and
        // the mode.
        setContentView(R.layout.activity_data_edit)

        // initialize intent parameters
        readIntentExtras()

        // initialize active elements
        setupToolbars()

        lifecycleScope.launch {
            viewModel.eventsFlow.collect { event ->
                if (event is DataEditCreateViewModel.ViewModelEvent.OnActivityClosed) {
                    if (event.msg != null) UiHelper.showShortToastText(this@DataEditActivity, event.msg)
                    finishWithResult(event.resultCode)
                }
            }
        }

        // Allocate feature to bind.
        val liveData = viewModel.feature

        // Each new feature value becomes the original for change checks, so edits are measured
        // from the last loaded state; a null value means loading failed and closes the activity
        // with an error.
        liveData.observe(this) { feature ->
            if (feature != null) {
                bindFeature(feature)

                // set it as original state for modification checks
                viewModel.setOriginalFeature(feature)
                updateMenuVisibility()
                updateActionButtons()

                // update the title depending on the data and the view mode
                val actionBar: ActionBar? = supportActionBar
                if (actionBar != null) {
                    // set the header title after querying the data from cursor
                    actionBar.setTitle(getTitleFor(feature, mode))
                    actionBar.setSubtitle(getSubtitleFor(feature, mode))
                }

                if (!isEditMode) {
                    UiHelper.setKeyboardHiddenOnStart(this)
                }
            } else {
                viewModel.closeActivity(
                    ResultCode.RESULT_ERROR_DEFAULT.code,
                    getString(R.string.error_loading_feature)
                )
            }
        }

        // create fragments to describe the user the different aspects of the data and to show the features nicely
        fragments.addAll(createFragments())
        // Tab and pager ids are only requested for two or more fragments, so subclasses with one
        // fragment need not override them.
        if (!fragments.isEmpty()) {
            // a single fragment is shown without tabs
            if (fragments.size == 1) {
                showSingleFragment(fragments[0])
            } else {
                setupViewPager()
            }
        }
    }

    @Override
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var handled = true
        if (item.getItemId() == android.R.id.home) {
            // Handle the up navigation
            val intent = Intent(this, activityConfig.startActivity)
            IntentLauncher.launch(this, intent)
        } else {
            handled = super.onOptionsItemSelected(item)
        }
        return handled
    }

    override fun onPause() {
        // hide the keyboard after modifying data, e.g. when switched to the photo tab
        val view = this.getCurrentFocus()
        if (view != null) {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0)
        }

        super.onPause()
    }

    /**
     * The header subtitle describing the feature.
     *
     * @param feature the data feature
     * @param mode    the mode of the activity depending on the user preferences
     * @return the subtitle for the header
     */
    protected abstract fun getSubtitleFor(feature: Feature?, mode: Int): String

    /**
     * The header title describing the feature.
     *
     * @param feature the data feature
     * @param mode    the mode of the activity depending on the user preferences
     * @return the title for the header
     */
    protected abstract fun getTitleFor(feature: Feature?, mode: Int): String

    /**
     * The fragments to display in tabs of the current view.
     *
     * @return the list of fragments
     */
    protected open fun createFragments(): MutableList<FeatureFragment> {
        return ArrayList<FeatureFragment>()
    }

    /**
     * The status drawable to display on the tab depending on the map layer of the fragment.
     *
     * @param fragment the related tab
     * @return the tab selector drawable
     */
    protected open fun createTabIcon(fragment: FeatureFragment): Drawable {
        return AndroidUiHelper.createSelectorDrawable(
            this,
            fragment.getSelectedIconRes(),
            fragment.getIconRes()
        )
    }

    private fun createGpsController(): LocationRequestHelper {
        val button = findViewById<ImageView>(R.id.button_gps)!!
        return LocationRequestHelper(this, this, button,
            activityConfig
        )
    }

    protected abstract val activityConfig: AppConstants

    companion object
}
