/*
 * Extends FeatureFragment with map-based geometry actions behind a GPS button and an action button
 * in the inflated layout. Both buttons go through the shared click throttle. The action button
 * refreshes the feature and then branches. An editable feature with geometry gets a dialog of
 * show-on-map and edit-geometry entries. An editable feature without geometry goes straight to
 * geometry capture. A feature that is not editable is only shown. Map work runs through a
 * MapIntentLauncher built from mapView, and dialog entries with other codes go to onCustomAction,
 * which subclasses override.
 */
package app.attachment


import de.garverex.android.map.R
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.map.ActionType
import app.geometry.GeometryUtil
import app.gnss.GnssLocationProvider
import app.mapintent.MapIntentLauncher
import app.ui.ItemEntry
import de.garverex.android.feature.Feature
import org.locationtech.jts.geom.LineString
import org.locationtech.jts.geom.Point
import org.locationtech.jts.geom.Polygon

abstract class MapFeatureFragment :
    FeatureFragment(),
    GnssLocationProvider.PositionCallback {
    protected open fun onCustomAction(code: Int) {}

    protected open fun filterActions(listItems: List<ItemEntry>): List<ItemEntry> = listItems

    /**
     * Reads the shared view model's current value; null when it holds none.
     */
    val feature: Feature? get() = featureViewModel.feature.value as Feature?

    protected open fun createMapHelper() = MapIntentLauncher(mapView)

    /**
     * Falls back to Int.MIN_VALUE when mapView is null; showActionDialog passes the result to the
     * helper as its selected index.
     */
    protected open fun getMapOffset() = mapView?.level ?: Int.MIN_VALUE

    protected open fun canShowActions() = isEditable()

    /**
     * Result code 3 alone marks the feature as not editable.
     */
    protected open fun isEditable() = featureViewModel.getResultCode() != 3

    private fun addFeature(
        helper: MapIntentLauncher,
        feature: Feature?,
    ) {
        // When the feature or its geometry is null, the launcher's last envelope is turned into a
        // geometry instead.
        val g = feature?.geometry ?: GeometryUtil.toGeometry(MapIntentLauncher.lastEnvelope, 0.0)

        // geometryTypeCode sets how many of each geometry type the capture accepts, so subclasses
        // change the allowed types by overriding it.
        helper.setPointCount(geometryTypeCode(Point::class.java))
        helper.setLineCount(geometryTypeCode(LineString::class.java))
        helper.setPolygonCount(geometryTypeCode(Polygon::class.java))
        helper.showGeometryWithoutMap(activity, 1, ActionType.GEOM.action, null, g, null, false)
    }

    protected open fun showFeature(
        mapHelper: MapIntentLauncher,
        feature: Feature?
    ) {
        mapHelper.showFeature(activity, -1, feature, false)
    }

    /**
     * Example: Point::class.java gives 1, while LineString and Polygon give 0, so by default only
     * points can be captured.
     */
    protected open fun geometryTypeCode(geometryTypeClass: Class<*>): Int = if (geometryTypeClass == Point::class.java) 1 else 0

    protected fun showActionDialog() {
    //
    // Build the alert dialog that shows actions for the item, allow the user to choose one of the actions, perform
    // the action
    //
        onFeatureRefresh(feature)
        // Read after onFeatureRefresh, so the dialog and the helpers use the value current at that
        // point.
        val feature = feature

    // Create a map helper object
        val mapHelper = createMapHelper()
        mapHelper.setSelectedIndex(getMapOffset())

        // Both checks default to the same result-code test. A subclass that narrows canShowActions
        // sends an editable feature to showFeature instead.
        if (isEditable() && canShowActions()) {
            // context!! throws if the fragment is not attached.
            val dialogBuilder = AlertDialog.Builder(context!!)
        // The list of all items that will be shown
            val listItems = ArrayList<ItemEntry>()
            if (feature?.geometry != null) {
                listItems.add(ItemEntry(resources.getString(R.string.showOnMap), 0, R.id.actionShowOnMap))
                listItems.add(ItemEntry(resources.getString(R.string.editGeometry), 0, R.id.actionEditGeometry))
                // getView and isEnabled index the unfiltered listItems by the displayed position,
                // so filterActions must keep entries at the same positions for icons and enabled
                // states to match.
                val adapter = ActionItemAdapter(listItems, this, context!!, filterActions(listItems))
            // Add the list of actions as a list and item click listener so when an action is chosen it can be performed
                dialogBuilder.setAdapter(adapter) { dialog, position ->
                    onActionItemSelected(adapter, this@MapFeatureFragment, mapHelper, feature, dialog, position)
                }
                dialogBuilder.show()
            } else {
        // No geometry yet: go straight to geometry capture
                addFeature(mapHelper, feature)
            }
        } else {
        // Not editable: only show the feature
            showFeature(mapHelper, feature)
        }
    }

    private fun onActionItemSelected(
        adapter: ActionItemAdapter,
        fragment: MapFeatureFragment,
        mapHelper: MapIntentLauncher,
        feature: Feature?,
        dialog: DialogInterface,
        position: Int,
    ) {
        // ArrayAdapter returns the item from its displayed, filtered list, so the code matches the
        // entry the user tapped.
        val item = adapter.getItem(position) as ItemEntry
        val code = item.code
        // Codes other than the two built-in action ids go to onCustomAction.
        when (code) {
            R.id.actionEditGeometry -> fragment.addFeature(mapHelper, feature)
            R.id.actionShowOnMap -> fragment.showFeature(mapHelper, feature)
            else -> fragment.onCustomAction(code)
        }
    }

    override fun onStubInflated(stub: ViewStub) {
        // Listeners attach only when rootView is set, and the safe calls skip any button missing
        // from the layout.
        val rootView = rootView ?: return
        rootView.findViewById<ImageView>(R.id.gpsButton)?.setOnClickListener { view -> this.onGpsClick(view) }
        rootView.findViewById<ImageView>(R.id.actionButton)?.setOnClickListener { view -> this.onActionClick(view) }
    }

    private fun onGpsClick(view: View) {
        // Both buttons share one lastClickTime, so a GPS tap followed by an action tap within two
        // seconds drops the second tap.
        if (isClickTooFast()) return
        createGpsHelper().startLocating()
    }

    private fun onActionClick(view: View) {
        if (isClickTooFast()) return
        showActionDialog()
    }

    class ActionItemAdapter(
        private val items: ArrayList<ItemEntry>,
        private val fragment: MapFeatureFragment,
        context: Context,
        listItems: List<ItemEntry>
    ) : ArrayAdapter<ItemEntry>(context, android.R.layout.select_dialog_item, android.R.id.text1, listItems) {

        override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup,
        ): View {
            // super.getView fills text1 with the toString of the item in the displayed list.
            val v = super.getView(position, convertView, parent)
            val tv = v.findViewById<View>(android.R.id.text1) as TextView
            v.isEnabled = isEnabled(position)

        // Put the icon resource identifier in the TextView
            tv.setCompoundDrawablesWithIntrinsicBounds(items[position].iconRes, 0, 0, 0)

        // Add margin between image and text (support various screen densities)
            val dp5 = (5 * fragment.resources.displayMetrics.density + 0.5f).toInt()
            // Converts 5 dp to pixels, rounding by adding 0.5; at density 2.0 that gives 10.5,
            // truncated to 10 px.
            tv.compoundDrawablePadding = dp5
            return v
      }

        /**
         * Positions outside the unfiltered list report disabled instead of throwing.
         */
        override fun isEnabled(position: Int) = position >= 0 && position < items.size && items[position].enabled
    }
}
