/*
 * Holds a temporary zoom and pan for the map view's cached bitmap and applies it while the view
 * draws. Gesture code calls setZoomAndOffset and translate, which store the values and post an
 * invalidate. The draw pass then calls applyViewportTransform, drawGrid and drawCrosshair.
 * scheduleRepaint turns the transform back into a map extent, clears it and asks for a full
 * render, so the bitmap and the viewport stay in step. The transform fields are read and written
 * through methods that synchronize on this object.
 */
package de.garverex.android.map.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;

import logging.Logger;

/**
 * Temporary zoom and pan of the cached map bitmap while a gesture or a zoom button is active. The
 * bitmap is drawn through this matrix until {@link #scheduleRepaint()} commits the new extent to
 * the viewport and the map is rendered again.
 */
public class MapViewRenderer {
    /**
     * Distance in view pixels between grid lines; every line falls on a multiple of it.
     */
    private static final int GRID_SPACING = 32;

    private final MapView mapView;
    private float zoom = 1f;
    private float pivotX = 0f;
    private float pivotY = 0f;
    private float panX = 0f;
    private float panY = 0f;
    private final Paint crosshairPaint = new Paint();
    private final Paint gridPaint = new Paint();

    public MapViewRenderer(MapView mapView) {
        this.mapView = mapView;
        crosshairPaint.setColor(Color.DKGRAY);
        crosshairPaint.setStrokeWidth(2);
        gridPaint.setColor(Color.LTGRAY);
        gridPaint.setStrokeWidth(1);
    }

    public synchronized float getZoom() {
        return zoom;
    }

    /**
     * Zooms the cached bitmap by the given factor around the view point (px, py).
     */
    public synchronized void setZoomAndOffset(float zoom, float px, float py) {
        // The zoom is an absolute factor that replaces the previous one; it is not multiplied into
        // it.
        this.zoom = zoom;
        this.pivotX = px;
        this.pivotY = py;
        mapView.postInvalidate();
    }

    /**
     * Moves the cached bitmap by (dx, dy) view pixels.
     */
    public synchronized void translate(float dx, float dy) {
        // Pan accumulates over calls until reset or scheduleRepaint clears it.
        panX += dx;
        panY += dy;
        mapView.postInvalidate();
    }

    /** Drops the temporary zoom and pan. */
    public synchronized void reset() {
        // The pivot is kept; with a zoom of 1 it has no effect on the matrix.
        zoom = 1f;
        panX = 0f;
        panY = 0f;
        mapView.postInvalidate();
    }

    public synchronized boolean isTransformed() {
        // Exact float comparison, so any nonzero pan counts as transformed even at zoom 1.
        return zoom != 1f || panX != 0f || panY != 0f;
    }

    private synchronized Matrix getMatrix() {
        Matrix matrix = new Matrix();
        // A view point p is scaled around the pivot and then shifted, giving (p - pivot) * zoom +
        // pivot + pan.
        matrix.setScale(zoom, zoom, pivotX, pivotY);
        matrix.postTranslate(panX, panY);
        return matrix;
    }

    /**
     * Commits the temporary zoom and pan to the viewport (the view area seen through the matrix
     * becomes the new extent), then renders the map again.
     */
    public void scheduleRepaint() {
        // Example: zoom 2 around pivot (0,0), no pan, view 100x200. The inverse maps the corners
        // to (0,0) and (50,100), so the new extent is the upper-left quarter of the old one, which
        // is what the user saw enlarged.
        if (isTransformed()) {
            Matrix inverse = new Matrix();
            getMatrix().invert(inverse);
            float[] corners = {0, 0, mapView.getWidth(), mapView.getHeight()};
            inverse.mapPoints(corners);
            // The corners are rounded because toCoordinate takes a Point. They are converted
            // through the old viewport before setExtent changes it.
            Coordinate topLeft = mapView.getViewport().toCoordinate(new Point(Math.round(corners[0]), Math.round(corners[1])));
            Coordinate bottomRight = mapView.getViewport().toCoordinate(new Point(Math.round(corners[2]), Math.round(corners[3])));
            // The transform is cleared before the new extent is set, so a draw with the new extent
            // does not apply the old zoom on top of it.
            synchronized (this) {
                zoom = 1f;
                panX = 0f;
                panY = 0f;
            }
            // A failure is only logged; the transform is already cleared and the render below
            // still runs.
            try {
                mapView.getViewport().setExtent(new Envelope(topLeft, bottomRight), null);
            } catch (Exception e) {
                Logger.error("MapViewRenderer: " + e.getMessage());
            }
        }
        mapView.scheduleRepaint();
    }

    public void applyViewportTransform(Canvas canvas) {
        // concat multiplies onto the canvas's current matrix, so everything drawn afterwards is
        // transformed until the canvas is restored.
        canvas.concat(getMatrix());
    }

    /**
     * Light grid behind the bitmap, visible where zooming out or panning uncovers the view.
     */
    public void drawGrid(Canvas canvas) {
        // An untransformed bitmap covers the whole view, so no grid is needed.
        if (!isTransformed()) {
            return;
        }
        Rect clip = canvas.getClipBounds();
        // Snaps the start down to a multiple of GRID_SPACING and one step further, so the first
        // line lies at or before the clip edge. For example, left 70 gives 70 - 6 - 32 = 32. Left
        // -10 gives -10 + 10 - 32 = -32, because Java's % keeps the sign.
        int left = clip.left - clip.left % GRID_SPACING - GRID_SPACING;
        int top = clip.top - clip.top % GRID_SPACING - GRID_SPACING;
        for (int x = left; x <= clip.right; x += GRID_SPACING) {
            canvas.drawLine(x, clip.top, x, clip.bottom, gridPaint);
        }
        for (int y = top; y <= clip.bottom; y += GRID_SPACING) {
            canvas.drawLine(clip.left, y, clip.right, y, gridPaint);
        }
    }

    public void drawCrosshair(Canvas canvas) {
        // Uses view pixels, so the crosshair marks the view centre only when the canvas is not
        // under the zoom matrix. Each arm is 12 pixels long on either side.
        float cx = mapView.getWidth() / 2f;
        float cy = mapView.getHeight() / 2f;
        float size = 12f;
        canvas.drawLine(cx - size, cy, cx + size, cy, crosshairPaint);
        canvas.drawLine(cx, cy - size, cx, cy + size, crosshairPaint);
    }
}
