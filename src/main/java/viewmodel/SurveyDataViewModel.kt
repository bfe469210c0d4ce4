/*
 * ViewModel holding the geometry action as an int, where -1 means none was set. The add and change
 * checks derive either from that action or from whether a feature has an ID.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import app.map.AppConstants
import app.render.SurveyRenderer
import de.garverex.android.feature.Feature

/**
 * State of the survey point screen shared by its fragments: the geometry action the screen was
 * started with and what may be done with a feature.
 */
class SurveyDataViewModel : ViewModel() {

    private var geometryAction: Int = -1

    fun setGeometryAction(action: Int) {
        geometryAction = action
    }

    /** The geometry action, handed to SurveyRenderer.clearType. */
    fun getSurveyType(): Int = geometryAction

    fun isPersisted(feature: Feature?): Boolean = feature?.getID() != null

    /**
     * A feature carrying an _extid attribute is not editable, and neither is a missing feature.
     */
    fun isEditable(feature: Feature?): Boolean = feature != null && feature.getAttribute("_extid") == null

    /**
     * Example: with the action set to SINGLE_POINT's ordinal this is true and isChangeGeometry is
     * false; any other set value makes isChangeGeometry true.
     */
    fun isAddGeometry(): Boolean = geometryAction == AppConstants.GeometryAction.SINGLE_POINT.ordinal

    fun isChangeGeometry(): Boolean = geometryAction != -1 && !isAddGeometry()

    fun isAddGeometryFor(feature: Feature?): Boolean = !isPersisted(feature)

    fun isChangeGeometryFor(feature: Feature?): Boolean = isPersisted(feature)

    /** Runs the deletion; on success a survey drawn under this id is cleared from the map. */
    fun deleteGeometry(deleter: () -> Boolean, id: String?): Boolean {
        // The deleter runs first. The map is cleared only when the deleter returns true and id is
        // the selected survey feature, and its result is returned unchanged.
        val deleted = deleter()
        if (deleted && id != null && id == SurveyRenderer.getSelectedFeatureId()) {
            SurveyRenderer.setSelectedFeatureId(null)
            SurveyRenderer.finishSurvey()
        }
        return deleted
    }
}
