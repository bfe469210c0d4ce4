/*
 * Base for touch gesture recognizers. onTouchEvent masks each action and routes it to
 * onInactiveEvent or onActiveEvent depending on the active flag. saveEvent records timing and
 * pressure between the first event and a copy of the latest event, and reset recycles both stored
 * events and clears the flag.
 */
package app.map.gesture;

import android.content.Context;
import android.view.MotionEvent;

public abstract class GestureHandler {
    protected MotionEvent firstEvent;
    protected MotionEvent secondEvent;
    protected boolean active;
    protected long timeDelta;
    protected float currentPressure;
    protected float firstPressure;

    protected final Context context;

    protected abstract void onInactiveEvent(int event, MotionEvent motionEvent);

    protected abstract void onActiveEvent(int event, MotionEvent motionEvent);

    public GestureHandler(Context context) {
        this.context = context;
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Masking strips the pointer-index bits, so a pointer-down arrives as the same code
        // whichever finger caused it.
        int masked = event.getAction() & MotionEvent.ACTION_MASK;
        if (!active) {
            onInactiveEvent(masked, event);
        } else {
            onActiveEvent(masked, event);
        }

        return true;
    }

    protected void reset() {
        if (firstEvent != null) {
            firstEvent.recycle();
            firstEvent = null;
        }
        if (secondEvent != null) {
            secondEvent.recycle();
            secondEvent = null;
        }
        active = false;
    }

    /**
     * firstEvent must already be set, because its event time and pressure are read. The previous
     * second event is recycled before a pooled copy from MotionEvent.obtain replaces it.
     */
    protected void saveEvent(MotionEvent event) {
        MotionEvent oldFirst = firstEvent;
        MotionEvent oldSecond = secondEvent;
        if (secondEvent != null) {
            secondEvent.recycle();
            secondEvent = null;
        }

        secondEvent = MotionEvent.obtain(event);
        timeDelta = event.getEventTime() - oldFirst.getEventTime();
        int index = event.getActionIndex();
        currentPressure = event.getPressure(index);
        index = oldFirst.getActionIndex();
        firstPressure = oldFirst.getPressure(index);
    }
}
