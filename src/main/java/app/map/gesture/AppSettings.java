/*
 * Shows a touch-position marker over the map while one finger is held and dragged, and reports the
 * touched map coordinate. A single-finger down shows the marker and stamps the time. onScroll
 * moves the marker, converts it through the viewport, can snap it with SnapController and writes
 * live coordinates to the host's info view. onTouchUp hides the marker and writes final text from
 * formatPosition or an "x; y" fallback. onDraw reads the same fields, and two static maps hold
 * per-app-id flags shared by every instance.
 */
package app.map.gesture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.TextView;

import de.garverex.android.map.R;
import de.garverex.android.map.ui.MapActivityHost;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.locationtech.jts.geom.Coordinate;

import geom.TransformException;
import overlay.MapOverlay;
import app.snap.SnapController;
import logging.Logger;

public abstract class AppSettings extends MapOverlay {
    /**
     * Per app id: whether position snapping may run. A missing entry or a null id reads as enabled
     * in isEnabledFor.
     */
    private static Map<String, Boolean> enabledByAppId = new HashMap<String, Boolean>();
    /**
     * Per app id: whether the stake-out panel is shown full size; absent counts as false.
     */
    private static Map<String, Boolean> fullscreenPanelByAppId = new HashMap<String, Boolean>();

    private TouchMarker positionMarker;
    /**
     * Time of the single-finger down that showed the marker. Both the 300 ms draw delay and the
     * hold test in onTouchUp measure from it.
     */
    private long lastTouchTime;
    private GestureListenerDelegate dragDetector = null;
    /**
     * Set by subclasses. Snapping in onScroll also needs isEnabledFor to allow the current app id.
     */
    private boolean snapEnabled = false;
    private SnapController snapper = new SnapController();
    /**
     * Last snapped map coordinate from onScroll, or null when the last snap attempt missed. It is
     * cleared on every touch up so an old snap never carries into the next gesture.
     */
    private Coordinate snapCoordinate = null;
    private Rect drawBounds = new Rect();
    private Point touchPoint = new Point();
    /**
     * True once any scroll has happened since the last pointer down. onTouchUp uses it to choose
     * between the dragged marker position and the raw lift point.
     */
    private boolean scrolled = false;
    private Drawable marker;
    /**
     * Half the drawable's intrinsic size, used to center it on the snap point. Integer division
     * drops an odd pixel.
     */
    private int markerHalfWidth, markerHalfHeight;
    protected DecimalFormat coordinateFormat;

    public AppSettings(Context context) {
        super(context);
        coordinateFormat = new DecimalFormat(context.getString(R.string.coordinate_format_geographic_dd_short));
        marker = context.getResources().getDrawable(R.drawable.cursor_snapping);
        markerHalfWidth = marker.getIntrinsicWidth() / 2;
        markerHalfHeight = marker.getIntrinsicHeight() / 2;

        setInterceptMode(2);
        // With long press off, holding a finger still never fires onLongPress while the marker is
        // shown.
        setLongpressEnabled(false);
        setGestureListener(dragDetector = new GestureListenerDelegate(baseGestureListener) {
            @Override
            public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
                try {
                    scrolled = true;
                    // Only one-finger drags move the marker. With more pointers the event goes to
                    // the delegate's own onScroll.
                    if (event2.getPointerCount() == 1) {
                        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
                        event2.getPointerCoords(0, coords);

                        // The marker is moved first and its reported position is converted, so the
                        // coordinate matches where the marker is drawn rather than the raw touch.
                        positionMarker.setPosition((int) coords.x, (int) coords.y);
                        Point touchedPoint = positionMarker.getPosition();
                        Coordinate position = getMapView().getViewport().toCoordinate(touchedPoint);

                        boolean positionEnabled = AppSettings.isEnabledFor(getAppId());
                        // snapCoordinate changes only while snapping is on. A miss sets it to
                        // null, so onDraw stops drawing the snap cursor.
                        if (snapEnabled && positionEnabled) {
                            Coordinate snapped = snapper.snap(getMapView(), position);
                            if (snapper.wasSnapped()) {
                                snapCoordinate = snapped;
                            } else {
                                snapCoordinate = null;
                            }
                        }

                        TextView textView = ((MapActivityHost) context).getMapInfo();
                        if (textView != null) {
                            // The live text shows the unsnapped position even when a snap point
                            // exists.
                            textView.setText(coordinateFormat.format(position.x) + "; " + coordinateFormat.format(position.y));
                        }
                        getMapView().postInvalidate();
                        return true;
                    }
                    return super.onScroll(event1, event2, distanceX, distanceY);
                } catch (Throwable t) {
                    // Wrapping lets checked exceptions leave a listener method that declares none.
                    throw new RuntimeException(t);
                }
            }
        });
        // getMarkerStyle is a subclass method called during construction, so it runs before the
        // subclass's own field initializers. The marker exists before any touch can reach
        // onScroll.
        positionMarker = new TouchMarker(context, getMarkerStyle());
    }

    private void drawSnapMarker(Canvas canvas) {
        try {
            // visualize snapping position
            Point snapped = getMapView().getViewport().toViewPoint(snapCoordinate);
            // The bounds center the drawable on the point. For example, a 40x30 drawable at (100,
            // 200) gives (80, 185, 120, 215).
            drawBounds.set(snapped.x - markerHalfWidth, snapped.y - markerHalfHeight, snapped.x + markerHalfWidth, snapped.y + markerHalfHeight);
            marker.setBounds(drawBounds);
            marker.draw(canvas);
        } catch (TransformException e) {
            // A failed transform is only logged, and nothing is drawn for the snap point this
            // frame.
            Logger.error(" snap coordinates couldn't be transformed ");
        }
    }

    /**
     * Defaults to enabled: a null id or an id never set returns true, so only an explicit false
     * disables snapping.
     */
    public static boolean isEnabledFor(String appId) {
        if (appId == null) {
            return true;
        }
        Boolean enabled = enabledByAppId.get(appId);
        if (enabled == null) {
            return true;
        }
        return enabled;
    }

    public static void setEnabledFor(String appId, boolean enabled) {
        enabledByAppId.put(appId, enabled);
    }

    /**
     * An unset id, including null, returns false. The null check guards the unboxing.
     */
    public static boolean isFullscreenPanel(String appId) {
        Boolean fullscreen = fullscreenPanelByAppId.get(appId);
        return fullscreen != null && fullscreen;
    }

    public static void setFullscreenPanel(String appId, boolean fullscreen) {
        fullscreenPanelByAppId.put(appId, fullscreen);
    }

    protected void setSnapEnabled(boolean snapEnabled) {
        this.snapEnabled = snapEnabled;
    }

    protected abstract int getMarkerStyle();

    public abstract String formatPosition(Coordinate pos, Point pixel);

    /**
     * Called from dispatchTouch for every down and pointer-down. It always returns true, which
     * replaces the inherited dispatch result for those events.
     */
    public boolean onPointerDown(MotionEvent event) {
        scrolled = false;
        if (event.getPointerCount() == 1) {
            // Only the first finger of a fresh touch shows the marker and restarts the hold timer.
            // A repeated down while the marker is visible keeps the old time.
            if (!positionMarker.isVisible()) {
                positionMarker.setVisible(true);

                MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
                event.getPointerCoords(0, coords);
                positionMarker.setPosition((int) coords.x, (int) coords.y);
                lastTouchTime = System.currentTimeMillis();

                getMapView().postInvalidate();
            }
        } else {
            // A second finger hides the marker, so pinches and two-finger gestures draw no marker.
            if (positionMarker.isVisible()) {
                positionMarker.setVisible(false);
                getMapView().postInvalidate();
            }
        }
        return true;
    }

    /**
     * Example: after a touch at 1000 ms, a draw at 1200 shows nothing and draws from 1300 on show
     * the marker. The snap cursor is held back by the same check.
     */
    @Override
    public void onDraw(Canvas canvas) {
        // the marker only shows once the touch has been held for a moment
        if (System.currentTimeMillis() - lastTouchTime < 300L) {
            return;
        }
        positionMarker.draw(canvas);

        if (snapCoordinate != null) {
            drawSnapMarker(canvas);
        }
    }

    @Override
    public boolean dispatchTouch(MotionEvent event) {
        // The new-pointer test is read before the inherited dispatch, so the detectors see the
        // event first and onPointerDown runs after them.
        boolean newPointer = event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN || event.getActionMasked() == MotionEvent.ACTION_DOWN;
        boolean result = super.dispatchTouch(event);
        if (newPointer) {
            return onPointerDown(event);
        }
        return result;
    }


    @Override
    protected boolean onTouchUp(MotionEvent event) {
        try {
            // Stays empty when the marker was hidden or several pointers were down, which clears
            // the info view below.
            String infoText = "";
            if (positionMarker.isVisible()) {
                positionMarker.setVisible(false);
                getMapView().postInvalidate();
                if (event.getPointerCount() == 1) {
                    long deltaTime = System.currentTimeMillis() - lastTouchTime;
                    MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
                    event.getPointerCoords(0, coords);
                    touchPoint.x = (int) coords.x;
                    touchPoint.y = (int) coords.y;
                    Point point = touchPoint;
                    Coordinate position = null;

                    // A drag held at least 300 ms reports the marker position, preferring the last
                    // snap point. Otherwise the raw lift point is converted. For example, a down
                    // at 1000 ms, a scroll and a lift at 1250 give a delta of 250, so the raw
                    // point is used.
                    if (scrolled && deltaTime >= 300L) {
                        positionMarker.setPosition((int) coords.x, (int) coords.y);
                        point = positionMarker.getPosition();
                        position = snapCoordinate != null ? snapCoordinate : getMapView().getViewport().toCoordinate(point);
                    } else {
                        position = getMapView().getViewport().toCoordinate(point);
                    }

                    infoText = formatPosition(position, point);
                    // formatPosition may return null or blank. In that case the coordinateFormat
                    // "x; y" text is used.
                    if (infoText == null || infoText.trim().length() <= 0) {
                        infoText = coordinateFormat.format(position.x) + "; " + coordinateFormat.format(position.y);
                    }
                }
            }

            TextView textView = ((MapActivityHost) context).getMapInfo();
            if (textView != null) {
                textView.setText(infoText);
            }
            // Gesture state is cleared on every up, on success and on failure, so the next touch
            // starts fresh.
            snapCoordinate = null;
            scrolled = false;
            return true;
        } catch (Throwable t) {
            scrolled = false;
            snapCoordinate = null;
            Logger.error("PositionGestureDetector.onUp " + t.getMessage());
            throw new RuntimeException(t);
        }
    }

}
