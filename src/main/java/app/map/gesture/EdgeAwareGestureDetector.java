/*
 * Tracks the x and y spans between the first two pointers of a gesture and tells whether a touch
 * lies near the screen border. saveEvent lets the superclass record the event, then computes spans
 * for the stored first event and the current event. isEdgeTouch moves both pointers into screen
 * coordinates with getAdjustedX/Y and compares them with ViewConfiguration's scaled edge slop.
 */
package app.map.gesture;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public abstract class EdgeAwareGestureDetector extends GestureHandler {

    protected float prevSpanX;
    protected float prevSpanY;
    protected float spanX;
    protected float spanY;
    private final float edgeSlop;
    private float focusX;
    private float focusY;
    private float maxX, maxY;

    public EdgeAwareGestureDetector(Context context) {
        super(context);

        edgeSlop = ViewConfiguration.get(context).getScaledEdgeSlop();
    }

    /**
     * Shifts a pointer's view-local x into screen space using the raw-minus-local offset of the
     * primary pointer. For example, rawX 500, getX 450 and getX(1) 200 give 250. A missing pointer
     * yields 0.
     */
    protected static float getAdjustedX(MotionEvent motionEvent, int index) {
        final float offset = motionEvent.getRawX() - motionEvent.getX();
        if (index < motionEvent.getPointerCount()) {
            return motionEvent.getX(index) + offset;
        }
        return 0;
    }

    protected static float getAdjustedY(MotionEvent motionEvent, int index) {
        final float offset = motionEvent.getRawY() - motionEvent.getY();

        if (index < motionEvent.getPointerCount()) {
            return motionEvent.getY(index) + offset;
        }
        return 0;
    }

    @Override
    protected void saveEvent(MotionEvent event) {
        super.saveEvent(event);
        // Both events are read at pointer index 1, so both must carry at least two pointers.
        MotionEvent prev = firstEvent;

        focusX = -1f;
        focusY = -1f;

        final float prevX0 = prev.getX(0);
        final float prevY0 = prev.getY(0);
        final float prevX1 = prev.getX(1);
        final float prevY1 = prev.getY(1);

        // Spans are the second pointer minus the first, so they can be negative. Pointers at
        // (100,100) and (300,200) give (200, 100).
        prevSpanX = prevX1 - prevX0;
        prevSpanY = prevY1 - prevY0;

        final float currX0 = event.getX(0);
        final float currY0 = event.getY(0);
        final float currX1 = event.getX(1);
        final float currY1 = event.getY(1);

        spanX = currX1 - currX0;
        spanY = currY1 - currY0;

    }

    // true if the first or the second pointer lies within the edge slop of the screen
    protected boolean isEdgeTouch(MotionEvent motionEvent) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: a width of 1080 px and a slop of 24 put the right edge at 1056, so a pointer at
        // x 1060 counts as an edge touch.
        final float rightSlopEdge = maxX = metrics.widthPixels - edgeSlop;
        final float bottomSlopEdge = maxY = metrics.heightPixels - edgeSlop;
        final float edgeSlop = this.edgeSlop;
        final float x0 = motionEvent.getRawX();
        final float y0 = motionEvent.getRawY();
        // With one pointer these return 0, which is below any positive slop, so a single-pointer
        // event counts as an edge touch.
        final float x1 = getAdjustedX(motionEvent, 1);
        final float y1 = getAdjustedY(motionEvent, 1);

        boolean p0 = false, p1 = false;


        if (x0 < edgeSlop || y0 < edgeSlop || x0 > rightSlopEdge || y0 > bottomSlopEdge) {
            p0 = true;
        }

        if (x1 < edgeSlop || y1 < edgeSlop || x1 > rightSlopEdge || y1 > bottomSlopEdge) {
            p1 = true;
        }

        if (p0 && p1) {
            return true;
        } else if (p0) {
            return true;
        } else if (p1) {
            return true;
        }
        return false;
    }
}
