/*
 * Base for tool handlers: it supplies default panning for every tool and optional default pinch
 * zoom, and commits the map view's gesture state when a touch sequence ends.
 */
package overlay;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import app.map.gesture.MapGestureHandler;
import y4.DefaultGestureDetector;

/**
 * Base of the map tools: a gesture handler that keeps the default tool's pan listener at hand
 * (for multi-finger moves) and can keep pinch zoom on while the tool is active.
 */
public abstract class MapOverlay extends MapGestureHandler {
    /** Intercept mode in which pinch zoom stays on while the tool is active. */
    public static final int INTERCEPT_PINCH_ZOOM = 2;

    /** The default tool's pan/fling listener. */
    protected GestureDetector.OnGestureListener baseGestureListener;

    public MapOverlay(Context context) {
        super(context);
        // The method reference fetches the map view when a gesture arrives, not at construction.
        baseGestureListener = new DefaultGestureDetector.PanListener(this::getMapView);
    }

    /**
     * Mode 2 installs the default pinch zoom; any other mode leaves pinch gestures to the tool.
     */
    public void setInterceptMode(int mode) {
        // Other modes don't remove a pinch listener installed earlier.
        if (mode == INTERCEPT_PINCH_ZOOM) {
            setScaleListener(new DefaultGestureDetector.PinchListener(this::getMapView));
        }
    }

    /**
     * A pan or pinch made while the tool is active is committed when the last finger lifts.
     */
    @Override
    public boolean dispatchTouch(MotionEvent event) {
        boolean result = super.dispatchTouch(event);
        // ACTION_UP comes only when the last finger lifts, and the commit runs after the tool has
        // handled the event.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            DefaultGestureDetector.commit(getMapView());
        }
        return result;
    }

    @Override
    public int getGestureType() {
        return 1;
    }
}
