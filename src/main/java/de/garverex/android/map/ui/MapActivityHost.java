package de.garverex.android.map.ui;

import android.widget.TextView;

/**
 * The Activity that shows a {@link MapView}: the map's tools, renderers and the view itself reach
 * the screen through it.
 */
public interface MapActivityHost {
    String getAppId();

    TextView getMapInfo();

    MapView getMapView();

    /** Shows the title of the active tool; 0 clears it. */
    void setTitle(int titleId);
}
