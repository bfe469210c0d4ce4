/*
 * Detects two-finger gestures and reports begin, update and end to a TwoFingerListener. A second
 * pointer going down snapshots the event, computes spans and begins the gesture unless a pointer
 * lies at the screen edge. A gesture that starts at the edge is rechecked on each move and begins
 * once it clears. While active, moves refresh the spans and may rebase the first event. A pointer
 * lift or cancel ends the gesture and resets state.
 */
package app.map.gesture;

import android.content.Context;
import android.view.MotionEvent;

public class TwoFingerGestureDetector extends EdgeAwareGestureDetector {

    private final TwoFingerListener listener;
    /**
     * True while the gesture touches the screen edge. It suppresses the begin and end callbacks.
     */
    private boolean ignoreGesture;

    public interface TwoFingerListener {
        public boolean onGestureBegin(TwoFingerGestureDetector detector);

        public boolean onGestureUpdate(TwoFingerGestureDetector detector);

        public void onGestureEnd(TwoFingerGestureDetector detector);
    }

    public static class NoOpTwoFingerListener implements TwoFingerListener {

        @Override
        public boolean onGestureBegin(TwoFingerGestureDetector detector) {
            // Begin returns true so the detector can become active. Update returns false, so the
            // first event is never rebased and spans stay relative to the gesture start.
            return true;
        }

        @Override
        public boolean onGestureUpdate(TwoFingerGestureDetector detector) {
            return false;
        }

        @Override
        public void onGestureEnd(TwoFingerGestureDetector detector) {

        }
    }

    public TwoFingerGestureDetector(Context context, TwoFingerListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onActiveEvent(int action, MotionEvent event) {
        switch (action) {
            case MotionEvent.ACTION_POINTER_UP: {
                // Spans are saved before ending so the listener sees the final positions. Cancel
                // skips this step.
                saveEvent(event);
                if (!ignoreGesture) {
                    listener.onGestureEnd(this);
                }
                reset();
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (!ignoreGesture) {
                    listener.onGestureEnd(this);
                }
                reset();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                saveEvent(event);
                // Updates are skipped while pressure is at or below 67% of the starting pressure.
                // For example, first 0.9 and now 0.5 gives 0.56, which is skipped, while now 0.7
                // gives 0.78. When the listener returns true, the first event is rebased, so the
                // next spans are relative to this move.
                boolean updated = (currentPressure / firstPressure) > 0.67F;
                if (updated && listener.onGestureUpdate(this)) {
                    // The old copy is recycled before a fresh obtained copy replaces it.
                    firstEvent.recycle();
                    firstEvent = MotionEvent.obtain(event);
                }
                break;
            }
        }
    }

    @Override
    protected void onInactiveEvent(int action, MotionEvent event) {
        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN: {
                reset();
                firstEvent = MotionEvent.obtain(event);
                timeDelta = 0;
                saveEvent(event);
                // For an edge touch only the begin call is skipped here, and active is not
                // assigned.
                ignoreGesture = isEdgeTouch(event);
                if (!ignoreGesture) {
                    active = listener.onGestureBegin(this);
                }

                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // a gesture started at the screen edge begins once both pointers have left it
                if (ignoreGesture) {
                    ignoreGesture = isEdgeTouch(event);
                    if (!ignoreGesture) {
                        active = listener.onGestureBegin(this);
                    }
                }

                break;
            }
        }
    }

    @Override
    protected void reset() {
        // Also clears the edge flag so the next gesture checks the edge afresh.
        super.reset();
        ignoreGesture = false;
    }
}
