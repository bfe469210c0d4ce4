/*
 * Base for map touch tools that act as an ActionProvider and receive the map's touch events. Each
 * instance builds a GestureDetector, a ScaleGestureDetector and a TwoFingerGestureDetector around
 * fixed forwarder listeners. The forwarders call whichever listener is currently set, so
 * subclasses can swap listeners after the detectors are built. onPerformDefaultAction makes this
 * handler the map view's detector. dispatchTouch then feeds every event to all three detectors and
 * routes pointer lifts to onTouchUp.
 */
package app.map.gesture;

import android.content.Context;
import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.view.ActionProvider;

import de.garverex.android.map.ui.MapActivityHost;
import de.garverex.android.map.ui.MapView;

import org.tinylog.Level;
import logging.Logger;

public abstract class MapGestureHandler extends ActionProvider {

    protected final Context context;
    protected final GestureDetector gestureDetector;
    protected final TwoFingerGestureDetector twoFingerDetector;
    protected final ScaleGestureDetector scaleDetector;
    private final MapActivityHost mapContainer;
    /**
     * These defaults do nothing, so the forwarders have a target before a subclass installs its
     * own.
     */
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener();
    private TwoFingerGestureDetector.TwoFingerListener twoFingerListener = new TwoFingerGestureDetector.NoOpTwoFingerListener();
    private ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener();
    /**
     * Pointer count of the event being dispatched. It is updated before any detector runs, so
     * listener callbacks can read it.
     */
    protected int pointerCount = 0;
    /**
     * The forwarders read the listener field on each call instead of keeping one. That is why
     * setGestureListener and setScaleListener take effect on detectors that already exist.
     */
    private GestureDetector.OnGestureListener gestureForwarder = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return gestureListener.onDown(motionEvent);
        }

        @Override
        public boolean onFling(MotionEvent motionEvent1, MotionEvent motionEvent2, float v, float v1) {
            return gestureListener.onFling(motionEvent1, motionEvent2, v, v1);
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {
            gestureListener.onLongPress(motionEvent);
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
            return gestureListener.onScroll(motionEvent, motionEvent2, v, v2);
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {
            gestureListener.onShowPress(motionEvent);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            return gestureListener.onSingleTapUp(motionEvent);
        }
    };
    private final TwoFingerGestureDetector.TwoFingerListener twoFingerForwarder = new TwoFingerGestureDetector.TwoFingerListener() {
        @Override
        public void onGestureEnd(TwoFingerGestureDetector gestureDetector) {
            twoFingerListener.onGestureEnd(gestureDetector);
        }

        @Override
        public boolean onGestureBegin(TwoFingerGestureDetector gestureDetector) {
            return twoFingerListener.onGestureBegin(gestureDetector);
        }

        @Override
        public boolean onGestureUpdate(TwoFingerGestureDetector gestureDetector) {
            return twoFingerListener.onGestureUpdate(gestureDetector);
        }
    };
    public final ScaleGestureDetector.OnScaleGestureListener scaleForwarder = new ScaleGestureDetector.OnScaleGestureListener() {

        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            return scaleListener.onScale(scaleGestureDetector);
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            return scaleListener.onScaleBegin(scaleGestureDetector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
            scaleListener.onScaleEnd(scaleGestureDetector);
        }
    };
    public MapGestureHandler(Context context) {
        super(context);
        this.context = context;

        // The host check runs before any detector is built. Any other context type fails
        // construction with a RuntimeException.
        if (!(context instanceof MapActivityHost)) {
            throw new RuntimeException(this.getClass() + " can only be used with context of type MapViewContainer (given context " + context.getClass() + ")");
        }
        mapContainer = (MapActivityHost) context;
        // Field initializers run before this body, so the forwarders already exist when the
        // detectors receive them.
        gestureDetector = new GestureDetector(context, gestureForwarder);
        twoFingerDetector = new TwoFingerGestureDetector(context, twoFingerForwarder);
        scaleDetector = new ScaleGestureDetector(context, scaleForwarder);
    }

    @Override
    public View onCreateActionView() {
        // No custom action view is supplied.
        return null;
    }

    @Override
    public boolean onPerformDefaultAction() {
        Logger.log(Level.TRACE, "setGestureDetector " + getClass().getSimpleName());
        // Selecting the action installs this handler on the map view and shows the viewport scale
        // for the current app id as info text.
        getMapView().setGestureDetector(this);
        setInfoText(getMapView().getViewport().formatScale(mapContainer.getAppId()));
        return true;
    }

    public void onDraw(Canvas canvas) {
    }

    protected String getAppId() {
        return mapContainer.getAppId();
    }

    protected MapView getMapView() {
        return mapContainer.getMapView();
    }

    public abstract int getGestureType();

    /** Title of the tool shown while it is active; 0 = none (tools override it). */
    public int getHintResId() {
        return 0;
    }

    public boolean dispatchTouch(MotionEvent event) {
        // The count is set first, then the gesture, scale and two-finger detectors run in turn.
        // Each sees the event whatever the others return.
        pointerCount = event.getPointerCount();
        gestureDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        twoFingerDetector.onTouchEvent(event);

        // lifting a pointer ends the touch
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP || event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Any pointer lift calls onTouchUp, not only the last one, and its result becomes the
            // dispatch result. Other actions return true.
            return onTouchUp(event);
        }
        return true;
    }

    /**
     * Hook for subclasses. The default consumes the lift.
     */
    protected boolean onTouchUp(MotionEvent event) {
        return true;
    }

    /**
     * Assumes the host currently provides a non-null info view.
     */
    protected void setInfoText(String infoText) {
        ((MapActivityHost) context).getMapInfo().setText(infoText);
    }

    /**
     * With long press off, the GestureDetector does not deliver onLongPress.
     */
    protected void setLongpressEnabled(boolean enabled) {
        gestureDetector.setIsLongpressEnabled(enabled);
    }

    /**
     * Takes effect at once because gestureForwarder reads this field on each callback.
     */
    protected void setGestureListener(GestureDetector.OnGestureListener listener) {
        this.gestureListener = listener;
    }

    protected void setScaleListener(ScaleGestureDetector.OnScaleGestureListener listener) {
        this.scaleListener = listener;
    }
}
