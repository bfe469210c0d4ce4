package app.map.gesture;

import de.garverex.android.map.R;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * Helper class to draw a marker for touch gestures. This marker
 * is drawn at a fixed offset above the current touch position.
 */
public class TouchMarker {
    private final Drawable badgeDrawable;
    private final Drawable markerDrawable;
    private Point position = new Point();
    private boolean visible = false;
    private Point offset;

    /**
     * Constructs TouchMarker
     *
     * @param context    context
     * @param iconSource resource for the badge icon (-1 for none)
     */
    public TouchMarker(Context context, int iconSource) {
        // Any negative iconSource means no badge; 0 is still used as a resource id.
        if (iconSource >= 0) {
            badgeDrawable = context.getResources().getDrawable(iconSource);
        } else {
            badgeDrawable = null;
        }

        markerDrawable = context.getResources().getDrawable(R.drawable.question_plus);

        // Offset the marker 60dp above the touch point
        int length = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 60.0f, context.getResources().getDisplayMetrics());
        // Negative y lifts the marker. At density 2.0, 60dp is 120 px, so a touch at y=500 stores
        // y=380.
        offset = new Point(0, -length);
    }

    public void draw(Canvas canvas) {
        // A hidden marker draws nothing, but setPosition still updates it.
        if (!visible) {
            return;
        }

        // Whole marker is the "question plus"
        Rect bounds = new Rect(
                position.x - markerDrawable.getIntrinsicWidth() / 2,
                position.y - markerDrawable.getIntrinsicHeight() / 2,
                position.x + markerDrawable.getIntrinsicWidth() / 2,
                position.y + markerDrawable.getIntrinsicHeight() / 2);
        // Centered by integer halves: an intrinsic width of 25 gives a box 24 px wide.
        markerDrawable.setBounds(bounds);
        markerDrawable.draw(canvas);

        if (badgeDrawable != null) {
            // Badge is right-top on the "question plus"
            badgeDrawable.setBounds(
                    bounds.right,
                    bounds.top - badgeDrawable.getIntrinsicHeight(),
                    bounds.right + badgeDrawable.getIntrinsicWidth(),
                    bounds.top);
            badgeDrawable.draw(canvas);
        }
    }

    public Point getPosition() {
        // Returns a copy, so callers cannot move the marker without going through setPosition.
        return new Point(position);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setPosition(int x, int y) {
        // The stored position already includes the offset, so getPosition returns the marker
        // point, not the raw touch.
        this.position.x = x + offset.x;
        this.position.y = y + offset.y;
    }
}
