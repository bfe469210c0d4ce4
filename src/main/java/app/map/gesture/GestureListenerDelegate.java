/*
 * Forwards each OnGestureListener callback unchanged to a wrapped listener and returns its result.
 * A subclass can therefore override single callbacks while the others still reach the delegate.
 */
package app.map.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class GestureListenerDelegate implements GestureDetector.OnGestureListener {
    private final GestureDetector.OnGestureListener delegate;

    /**
     * The delegate is stored without a null check, so it must be non-null before the first
     * callback arrives.
     */
    public GestureListenerDelegate(GestureDetector.OnGestureListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return delegate.onDown(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return delegate.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public void onLongPress(MotionEvent e) {
        delegate.onLongPress(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return delegate.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public void onShowPress(MotionEvent e) {
        delegate.onShowPress(e);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return delegate.onSingleTapUp(e);
    }
}
