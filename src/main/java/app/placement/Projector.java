package app.placement;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Defines an interface that can transform a point and convert a label candidate to a user
 * defined item.
 */
public interface Projector<T> {
    /**
     * Converts a candidate to an item.
     */
    T toItem(RectF projectedBounds, int priority);

    /**
     * Transforms a point.
     */
    PointF projectPoint(PointF point);
}
