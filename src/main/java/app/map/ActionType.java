package app.map;

import android.content.Intent;

/**
 * intent actions the map can be started with.
 *
 */
public enum ActionType {

    /** shows the map */
    SHOW("de.garverex.intent.action.map.show"),

    /** selects a single geometry on the map */
    SELECT("de.garverex.intent.action.map.select"),

    /** selects several geometries on the map */
    MULTISELECT("de.garverex.intent.action.map.multiselect"),

    /** captures a geometry on the map */
    GEOM("de.garverex.intent.action.map.geom"),

    /** selects an envelope on the map */
    ENVELOPE("de.garverex.intent.action.map.env"),

    /** zooms to a feature */
    ZOOM_FEATURE("de.garverex.intent.action.map.zoomfeature"),

    /** records a track */
    TRACK("de.garverex.intent.action.map.track");

    private final String action;

    private ActionType(final String actionIntent) {
        this.action = actionIntent;
    }

    public boolean matchesIntent(final Intent intent) {
        // The constant's action comes first, so an intent whose action is null gives false instead
        // of throwing.
        return getAction().equals(intent.getAction());
    }

    public boolean matchesAction(final String intent) {
        // A null action string gives false.
        return getAction().equals(intent);
    }

    public String getAction() {
        return action;
    }

    @Override
    public String toString() {
        // Logging or concatenating a constant shows its intent action string, not the enum name.
        return getAction();
    }
}
