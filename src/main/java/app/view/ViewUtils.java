/*
 * Builds a new rectangle from the viewport's view size on each call. Before the view is laid out
 * its width and height are 0, so the rectangle is empty.
 */
package app.view;

import android.content.Context;
import android.graphics.RectF;

import app.render.MapViewport;

/**
 * View helpers of the map renderers.
 */
public final class ViewUtils {
    private ViewUtils() {
    }

    /**
     * The map view's area in view pixels: (0, 0, width, height).
     */
    public static RectF getMapRect(Context context, MapViewport viewport) {
        return new RectF(0, 0, viewport.getView().getWidth(), viewport.getView().getHeight());
    }
}
