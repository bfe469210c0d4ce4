/*
 * Gesture handler that routes one-finger scroll and fling to PanListener and pinch to
 * PinchListener. Both listeners only alter the render viewport. A pending change is committed when
 * the last finger lifts, and the commit repaints on its own thread; release drops the change
 * instead. Each listener looks up the MapView per event through a Supplier, so it copes with no
 * view being attached.
 */
package y4;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import java.util.function.Supplier;

import app.map.gesture.MapGestureHandler;
import de.garverex.android.map.ui.MapView;
import de.garverex.android.map.ui.MapViewRenderer;

/**
 * The map's default tool: one finger pans (and flings) the map, two fingers pinch-zoom it. The
 * movement is shown on the cached bitmap through {@link MapViewRenderer} and committed to the
 * viewport when the last finger lifts.
 */
public class DefaultGestureDetector extends MapGestureHandler {
    /** Share of a fling's velocity (pixels per second) that moves the map. */
    private static final float FLING_FACTOR = 0.15f;

    private final PanListener panListener;
    private final PinchListener pinchListener;

    public DefaultGestureDetector(Context context) {
        super(context);
        // The method references defer getMapView until an event arrives, instead of reading it at
        // construction.
        panListener = new PanListener(this::getMapView);
        pinchListener = new PinchListener(this::getMapView);
        setGestureListener(panListener);
        setScaleListener(pinchListener);
    }

    @Override
    public int getGestureType() {
        return 0;
    }

    @Override
    protected boolean onTouchUp(MotionEvent event) {
        // ACTION_UP arrives only when the last finger lifts; the ACTION_POINTER_UP of a pinch's
        // first finger does not commit.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            commit(getMapView());
        }
        return true;
    }

    /**
     * Drops a temporary movement that was not committed.
     */
    public void release() {
        MapView mapView = getMapView();
        if (mapView != null && mapView.getRenderViewport() != null) {
            mapView.getRenderViewport().reset();
        }
    }

    /**
     * Commits a pending movement on a worker thread (the commit renders the map).
     */
    public static void commit(final MapView mapView) {
        // Without a transformed viewport there is nothing to commit, and no thread is started.
        if (mapView == null || !mapView.getRenderViewport().isTransformed()) {
            return;
        }
        // scheduleRepaint runs off the touch thread because committing renders the map.
        new Thread(() -> mapView.getRenderViewport().scheduleRepaint(), "map-commit").start();
    }

    /**
     * One-finger pan and fling.
     */
    public static class PanListener extends GestureDetector.SimpleOnGestureListener {
        private final Supplier<MapView> mapView;

        public PanListener(Supplier<MapView> mapView) {
            this.mapView = mapView;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            MapView view = mapView.get();
            // Events with more than one finger belong to the pinch, so they do not pan.
            if (view == null || e2.getPointerCount() > 1) {
                return false;
            }
            // GestureDetector reports distance as previous minus current position, so the sign is
            // flipped. A 10 px drag to the right gives distanceX -10 and a translation of +10.
            view.getRenderViewport().translate(-distanceX, -distanceY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            MapView view = mapView.get();
            if (view == null || e2.getPointerCount() > 1) {
                return false;
            }
            // A fling moves the map once by a share of its velocity: 2000 px/s across gives 300
            // px.
            view.getRenderViewport().translate(velocityX * FLING_FACTOR, velocityY * FLING_FACTOR);
            return true;
        }
    }

    /**
     * Two-finger pinch zoom around the gesture's focus.
     */
    public static class PinchListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private final Supplier<MapView> mapView;
        private float startZoom = 1f;
        private float focusX;
        private float focusY;

        public PinchListener(Supplier<MapView> mapView) {
            this.mapView = mapView;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            MapView view = mapView.get();
            if (view == null) {
                return false;
            }
            // Zoom and focus are captured at the start, and the focus stays fixed, so zooming
            // stays anchored where the pinch began.
            startZoom = view.getRenderViewport().getZoom();
            focusX = detector.getFocusX();
            focusY = detector.getFocusY();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            MapView view = mapView.get();
            if (view == null) {
                return false;
            }
            // The factor is relative to the previous event and is multiplied into startZoom: spans
            // of 200 then 220 give 1.1, turning zoom 2 into 2.2. A previous span of zero leaves
            // the zoom unchanged.
            float span = detector.getPreviousSpan() > 0 ? detector.getCurrentSpan() / detector.getPreviousSpan() : 1f;
            startZoom = startZoom * span;
            view.getRenderViewport().setZoomAndOffset(startZoom, focusX, focusY);
            return true;
        }
    }
}
