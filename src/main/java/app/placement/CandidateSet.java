/*
 * Builds lists of candidate label boxes from a point or a box, clips each one to the viewport
 * rectangle, reprojects them, and returns the highest-priority ones as caller-defined items. A
 * point becomes a box sized from the viewport and then goes through fromBounds. fromBounds can add
 * a larger, lower-priority box before clipping. topCandidates sorts the shared list in place, so
 * any later project call sees the sorted order.
 */
package app.placement;

import android.graphics.PointF;
import android.graphics.RectF;

import i3.Viewport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents a set of candidate bounding-boxes for a label. This class can generate candidate sets
 * for a point or a rectangle, as well as rank them and clip them to a display window.
 */
public class CandidateSet {
    /**
     * The list passed in is stored as is, and topCandidates reorders it in place by descending
     * priority.
     */
    final List<LabelCandidate> candidates;

    private CandidateSet(List<LabelCandidate> candidates) {
        this.candidates = candidates;
    }

    private static RectF rectAround(PointF center, float w, float h) {
        return new RectF(
            center.x - w / 2,
            center.y - h / 2,
            center.x + w / 2,
            center.y + h / 2);
    }

    public static CandidateSet fromBounds(Viewport viewport, RectF bounds, int priority, boolean addMultiLine) {
        List<LabelCandidate> candidates = new ArrayList<>();

        // Extract metrics from the initial bounding box.
        PointF center = new PointF(bounds.centerX(), bounds.centerY());
        float w = bounds.width(), h = bounds.height();

        // Add the initial candidate:
        candidates.add(new LabelCandidate(bounds, priority));

        if (addMultiLine) {
            // Example: 40x20 bounds at priority 1000 give a second 60x30 box on the same center
            // with priority Math.round(100.0f) = 100.
            final float k = 0.1f;
            final float b = 1.5f;

            // Add a larger second candidate with lower priority:
            candidates.add(new LabelCandidate(rectAround(center, w * b, h * b), Math.round(k * priority)));
        }

        List<LabelCandidate> clipped = new ArrayList<>();
        for (LabelCandidate candidate : candidates) {
            // Clipping is against the rectangle from (0,0) to the viewport width and height, not
            // against the caller's bounds.
            clipped.add(candidate.clipToViewport(viewport));
        }

        return new CandidateSet(clipped);
    }

    public static CandidateSet fromPoint(Viewport viewport, PointF point) {
        return fromPointWithPriority(viewport, point, 1000);
    }

    public static CandidateSet fromPointWithPriority(Viewport viewport, PointF point, int priority) {

        // Example: a 1080x1920 viewport gives a 54x96 box centered on the point.
        final float vpPercentage = 0.05f;
        float w = viewport.getWidth()*vpPercentage;
        float h = viewport.getHeight()*vpPercentage;

        return fromBounds(viewport, rectAround(point, w, h), priority, true);
    }

    public <T> List<T> topCandidates(int count, Projector<T> converter) {
        List<T> result = new ArrayList<>();
        // The sort is by descending priority from LabelCandidate.compareTo. Every candidate is
        // converted before the list is cut to count, and the returned subList is a view of result.
        Collections.sort(candidates);
        for (LabelCandidate candidate : candidates) {
            result.add(converter.toItem(candidate.bounds, candidate.priority));
        }
        return result.subList(0, Math.min(count, result.size()));
    }

    /**
     * Each box is replaced by the axis-aligned bounds of its four projected corners, and
     * priorities carry over.
     */
    public CandidateSet project(Projector projector) {
        List<LabelCandidate> projected = new ArrayList<>();
        for (LabelCandidate candidate : candidates) {
            projected.add(candidate.project(projector));
        }
        return new CandidateSet(projected);
    }
}
