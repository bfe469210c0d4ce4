/*
 * Draws the track overlay only when it is enabled and holds at least two fixes, since a single
 * point makes no line. The return value tells the caller whether anything was drawn.
 */
package app.route;

import android.graphics.Canvas;
import android.graphics.Path;

import app.render.MapViewport;
import overlay.GeometryOverlay;

/**
 * The GPS track (TRACK_LINES): the fixes as a stroked polyline, never filled.
 */
public class NavigationTrackLayer extends GeometryOverlay {

    public NavigationTrackLayer(String type) {
        super(type);
    }

    @Override
    public boolean draw(MapViewport viewport, Canvas canvas) {
        if (!enabled || coordinates.size() < 2) {
            return false;
        }
        float[] xy = transformCoordinates(viewport, coordinates);
        drawPolyline(canvas, xy, getStrokePaint(), new Path());
        return true;
    }
}
