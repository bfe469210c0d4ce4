/*
 * Shows the draw menu and, when its single entry is chosen, replaces the map's gesture detector
 * with a rectangle tool. The tool records the map coordinate where the finger goes down and
 * redraws the DRAW_RECT layer on every drag step. When the finger lifts, it puts a
 * DefaultGestureDetector back and reports the configured item id to the listener.
 */
package drawmenu;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

import org.locationtech.jts.geom.Coordinate;

import de.garverex.android.map.R;
import de.garverex.android.map.ui.MapActivityHost;
import de.garverex.android.map.ui.MapView;
import overlay.GeometryOverlay;
import overlay.MapOverlay;
import overlay.RectangleDrawer;
import y4.DefaultGestureDetector;

/**
 * Menu of the map's draw button. Its entry installs a rectangle tool: dragging draws the map
 * section into DRAW_RECT, lifting the finger reports the entry to the listener and puts the
 * default tool back.
 */
public class DrawMenuDialog {
    private final Context context;
    /**
     * Set through setCallback together with itemId; without a callback the rectangle is still
     * drawn but nothing is reported.
     */
    private ItemSelectListener callback;
    private int itemId;

    public DrawMenuDialog(Context context) {
        this.context = context;
    }

    public void setCallback(ItemSelectListener callback, int itemId) {
        this.callback = callback;
        this.itemId = itemId;
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.draw_map_section)
                .setItems(new CharSequence[]{context.getString(R.string.rectangle)}, (dialog, which) -> {
                    // The context must be a MapActivityHost, or this cast fails.
                    MapView mapView = ((MapActivityHost) context).getMapView();
                    mapView.setGestureDetector(new RectangleTool(context));
                })
                .show();
    }

    /**
     * Draws the rectangle between the touch-down point and the finger.
     */
    private class RectangleTool extends MapOverlay {
        private Coordinate start;

        RectangleTool(Context context) {
            super(context);
            // Long press is switched off so the tool sees only down and drag events.
            setLongpressEnabled(false);
            setGestureListener(new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    // The start is stored in map coordinates, so the rectangle stays tied to the
                    // map.
                    start = getMapView().getViewport().toCoordinate(new Point((int) e.getX(), (int) e.getY()));
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                    // A drag without a recorded start is ignored.
                    if (start == null) {
                        return false;
                    }
                    Coordinate end = getMapView().getViewport().toCoordinate(new Point((int) e2.getX(), (int) e2.getY()));
                    GeometryOverlay layer = getMapView().getRenderingManager().getOrCreateLayer("DRAW_RECT", null);
                    // The layer is cleared on each step so only the latest rectangle is shown.
                    layer.clear();
                    RectangleDrawer.drawRectangle(layer, start, end);
                    getMapView().postInvalidate();
                    return true;
                }
            });
        }

        @Override
        public int getHintResId() {
            return R.string.draw_map_section;
        }

        @Override
        protected boolean onTouchUp(MotionEvent event) {
            // Reacts only to the final up of a started drag. start is cleared so a second up does
            // not report again. The rectangle stays in DRAW_RECT.
            if (event.getActionMasked() == MotionEvent.ACTION_UP && start != null) {
                start = null;
                MapView mapView = getMapView();
                mapView.setGestureDetector(new DefaultGestureDetector(context));
                if (callback != null) {
                    callback.onItemSelected(itemId);
                }
            }
            // Every touch-up is consumed, whether or not a drag was started.
            return true;
        }
    }
}
