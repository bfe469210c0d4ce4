/*
 * Holds one candidate box and its priority, and orders candidates so that higher priority sorts
 * first. New candidates are derived either by intersecting with a rectangle or by mapping the four
 * corners through a Projector.
 */
package app.placement;

import android.graphics.PointF;
import android.graphics.RectF;

import i3.Viewport;

class LabelCandidate implements Comparable<LabelCandidate> {
    final RectF bounds;
    final int priority;
    
    LabelCandidate(RectF bounds, int priority) {
        this.bounds = bounds;
        this.priority = priority;
    }

    /**
     * Grows the box in place so that it covers point, which accumulates the projected corners one
     * by one.
     */
    private void expandBounds(RectF bounds, PointF point) {
        bounds.left = Math.min(bounds.left, point.x);
        bounds.top = Math.min(bounds.top, point.y);
        bounds.right = Math.max(bounds.right, point.x);
        bounds.bottom = Math.max(bounds.bottom, point.y);
    }

    /**
     * Takes the intersection by using the larger of the low edges and the smaller of the high
     * edges, and leaves this candidate's bounds untouched.
     */
    LabelCandidate clip(RectF rect) {
        RectF clipped = new RectF();
        clipped.set(
            Math.max(rect.left, bounds.left),
            Math.max(rect.top, bounds.top),
            Math.min(rect.right, bounds.right),
            Math.min(rect.bottom, bounds.bottom));
        return new LabelCandidate(clipped, priority);
    }

    LabelCandidate clipToViewport(Viewport viewport) {
        RectF rect = new RectF(0, 0, viewport.getWidth(), viewport.getHeight());
        return clip(rect);
    }

    @Override
    public int compareTo(LabelCandidate another) {
        // The result is negated, so a priority of 1000 sorts before 100.
        return -Integer.valueOf(this.priority).compareTo(another.priority);
    }

    LabelCandidate project(Projector projector) {
        // Starts inverted, with left and top at Float.MAX_VALUE and right and bottom at
        // -Float.MAX_VALUE, so the first projected corner sets every edge.
        RectF projected = new RectF(
            Float.MAX_VALUE,
            Float.MAX_VALUE,
            -Float.MAX_VALUE,
            -Float.MAX_VALUE);
        PointF tmp = new PointF();
        tmp.set(bounds.left, bounds.top);
        tmp = projector.projectPoint(tmp);
        expandBounds(projected, tmp);

        tmp.set(bounds.right, bounds.top);
        tmp = projector.projectPoint(tmp);
        expandBounds(projected, tmp);

        tmp.set(bounds.right, bounds.bottom);
        tmp = projector.projectPoint(tmp);
        expandBounds(projected, tmp);

        tmp.set(bounds.left, bounds.bottom);
        tmp = projector.projectPoint(tmp);
        expandBounds(projected, tmp);

        return new LabelCandidate(projected, priority);
    }
}
