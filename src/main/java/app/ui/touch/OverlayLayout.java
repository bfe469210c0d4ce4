/*
 * Frame layout that holds at most one overlay view per integer id, created through a ViewFactory
 * and added as a child.
 */
package app.ui.touch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;

public class OverlayLayout extends FrameLayout {
    @SuppressLint({"UseSparseArrays"})
    private final HashMap<Integer, View> views = new HashMap();

    public OverlayLayout(Context context) {
        super(context);
    }

    public void moveView(int id, PointF[] points) {
        View view = (View) this.views.get(Integer.valueOf(id));
        if (view == null) {
            return;
        }
        view.clearAnimation();
        // Only id 1 is moved, and points must then hold at least one entry. The view is centred on
        // the first point by translation: point (100, 50) and a 40 by 20 view give (80, 40), with
        // half sizes from integer division.
        if (id == 1) {
            PointF point = points[0];
            float x = (int) (point.x - view.getWidth() / 2);
            float y = (int) (point.y - view.getHeight() / 2);
            view.setTranslationX(x);
            view.setTranslationY(y);
        }
    }

    /**
     * Replaces the view for an id: the old child is removed first, a null factory adds no new
     * view, and a null created view is not stored.
     */
    public void setViewFactory(int id, ViewFactory factory) {
        View oldView = (View) this.views.get(Integer.valueOf(id));
        if (oldView != null) {
            removeView(oldView);
        }
        if (factory == null) {
            return;
        }
        View newView = factory.createView(getContext(), this);
        if (newView != null) {
            this.views.put(Integer.valueOf(id), newView);
            addView(newView);
        }
    }
}
