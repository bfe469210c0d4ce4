package app.render;

import app.renbenor.MeasureFormatter;

import geom.AffineTransform;
import app.geometry.GeometryUtil2;
import geom.TransformException;

import projection.Projection;

import app.util.TaskModelHelper;

import logging.Logger;

import org.tinylog.Level;

import android.content.Context;
import android.graphics.Point;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.util.Assert;

/**
 * common CRS manager for all layers
 *
 * <h2>Coordinate reference systems</h2>
 * <p>
 * This makes use of 2 different coordinate reference systems:
 *
 * <ol>
 * <li><b>Model coords:</b> this is a map space in whatever unit/CRS the source data is projected into</li>
 * <li><b>View coords:</b> the X and Y distances in screen pixels from the top left corner of the map view<br>
 * (0,0 is top left, positive right, positive down)</li>
 * </ol>
 */
public class MapViewport {
    private final List<ViewportListener> listeners = new ArrayList<>();

    private View view = null;
    private double scale = 1;
    /**
     * origin (in model coordinates) of the view: the minimum x and y of the visible envelope
     */
    private Coordinate centre = new Coordinate();
    private AffineTransform transform;
    /**
     * the minimum extents for zoom in the x or y axis
     */
    private double minExtent = Double.MIN_VALUE;
    private Context context = null;
    private String unitKey;

    public MapViewport(View view, String unitKey) {
        super();
        this.view = view;
        this.context = view.getContext();
        this.unitKey = unitKey;
    }

    /**
     * The old envelope is accepted but only the dirty geometry is passed on; listeners run while
     * holding the list lock.
     */
    private void notifyListeners(Envelope old, Geometry rect) {
        synchronized (listeners) {
            for (ViewportListener listener : listeners) {
                listener.onViewportChanged(this, rect);
            }
        }
    }

    /**
     * maintain the centre of the view when aspect ratios are broken
     */
    private Envelope matchAspect(Envelope envelope, Envelope viewEnvelope) {
        // Only when the target is larger than the view envelope in both axes is it recentred on
        // the view envelope's centre; otherwise the view envelope is returned unchanged.
        if ((envelope.getWidth() > viewEnvelope.getWidth() && envelope.getHeight() > viewEnvelope.getHeight())) {
            // get with recentered zoom taking old view
            double cx = viewEnvelope.centre().x;
            double cy = viewEnvelope.centre().y;
            viewEnvelope = new Envelope(
                    cx - envelope.getWidth() / 2d,
                    cx + envelope.getWidth() / 2d,
                    cy - envelope.getHeight() / 2d,
                    cy + envelope.getHeight() / 2d
            );
        }
        return viewEnvelope;
    }

    /**
     * convert model coordinates into a flattened x,y,x,y series in order of coord array
     */
    private double[] flattenCoordinates(Coordinate[] mcs) {
        if (mcs == null) return null;
        double[] result = new double[mcs.length * 2];
        Coordinate mc;
        for (int i = 0; i < mcs.length; i++) {
            mc = mcs[i];
            result[i * 2] = mc.x;
            result[i * 2 + 1] = mc.y;
        }
        return result;
    }

    /**
     * converts view coordinates (as 2 sequential values per coord) to model coordinates
     */
    private Coordinate[] toCoordinates(double[] src) {
        // Input holds x,y pairs; an odd trailing value is left out of the result.
        final double[] dst = new double[src.length];
        final AffineTransform m = getTransform();

        // get coordinate in model space that the AffineTransform understands
        m.inverseTransform(src, 0, dst, 0, src.length / 2);

        Coordinate[] results = new Coordinate[dst.length / 2];
        for (int i = 0; i < dst.length - 1; i += 2) {
            results[i / 2] = new Coordinate(dst[i], dst[i + 1]);
        }
        return results;
    }

    /**
     * centralised transformation method to convert Model Coordinates to view points based on the provided transform
     *
     * @return a new Point in view coordinate space
     */
    public static Point transformToView(Coordinate modelCoordinate, AffineTransform transform) {
        // get coordinate in screen space
        final double[] ptSrc = new double[]{modelCoordinate.x, modelCoordinate.y};
        final double[] ptDst = new double[2];

        transform.transform(ptSrc, 0, ptDst, 0, 1);
        // Casting truncates toward zero, so 10.9 becomes 10 and -0.5 becomes 0.
        return new Point((int) ptDst[0], (int) ptDst[1]);
    }

    public void setExtent(Envelope e, Geometry rect) {
        applyExtent(e, rect, true);
    }

    /**
     * sets the extents of of the viewport for the given envelope and notifies listeners
     *
     * @param e rect to zoom to from
     */
    public void applyExtent(Envelope e, Geometry rect, boolean notify) {
        if (e != null && !e.isNull()) {
            // Grows a too-small envelope to minExtent on each axis; an axis that is still zero
            // width gives an infinite ratio, which is handled when the scale is chosen below.
            if (e.getWidth() < minExtent) {
                e.expandBy(minExtent - e.getWidth(), 0);
            }
            if (e.getHeight() < minExtent) {
                e.expandBy(0, minExtent - e.getHeight());
            }
            // Width and height are at least 1 so an unlaid-out view still gives a non-zero scale.
            double sx = Math.max(view.getWidth(), 1) / e.getWidth();
            double sy = Math.max(view.getHeight(), 1) / e.getHeight();

            // The smaller ratio fits the whole envelope; e.g. view 1000x500 and envelope 100x100
            // give sx 10, sy 5, scale 5.
            // When both axes have zero extent the current scale is kept and the view recentred.
            double fit = Math.min(sx, sy);
            setScale(Double.isInfinite(fit) ? scale : fit);
            // zoom should keep centre focus
            // use smaller dimension [left to right distance if scale is uniform]
            double dx = view.getWidth() / scale - e.getWidth();
            double dy = view.getHeight() / scale - e.getHeight();
            centre.x = e.getMinX() - dx / 2d;
            centre.y = e.getMinY() - dy / 2d;
            // The transform must be rebuilt after scale and origin change, before listeners read
            // it.
            updateTransform();
            // notify the listeners
            if (notify) notifyListeners(e, rect);
        }
    }

    public void applyExtentNotify(Envelope e, boolean notify) {
        applyExtent(e, null, notify);
    }

    public void zoomToPoint(Coordinate c, Geometry rect) {
        double x = c.x;
        double y = c.y;

        String unit = TaskModelHelper.getUnitNameForKey(unitKey);

        // Point zoom pads by 50 unit pixels, capped at half the smaller side of the current view
        // so it never zooms out.
        double maxPtExtent = Projection.resolve(context, unit).getPixelSize() * 50.0;
        // the max window size is related to the current viewport so let's limit it to that
        Envelope currentExtent = getEnvelope();
        double maxDim = currentExtent.getWidth() / 2d;
        if(currentExtent.getHeight() / 2d < maxDim)
            maxDim = currentExtent.getHeight() / 2d;
        if(maxPtExtent > maxDim)
            maxPtExtent = maxDim;

        double pad = maxPtExtent;
        Envelope v = new Envelope(x - pad, x + pad, y - pad, y + pad);
        applyExtent(v, rect, true);
    }

    public void zoomToGeometry(Geometry geom, double zoomUnit) {
        if(geom == null || geom.isEmpty())
            return;

        Envelope g = geom.getEnvelopeInternal();
        if(g == null || g.isNull()) {
            Logger.log(Level.WARN, "could not zoom to geometry - internal envelope is null");
            return;
        }

        Envelope n;
        if(zoomUnit > 0d) {
            // A positive zoomUnit keeps the zoom level but recentres on the geometry when it fits;
            // otherwise zoom to the geometry's bounds.
            n = envelopeAtZoom(zoomUnit);
            // preserve aspect
            n = matchAspect(n, g);
        } else {
            n = g;
        }

        setExtent(n, geom);
    }

    public void addListener(ViewportListener listener) {
        synchronized (listeners) {
            // Duplicate registrations are ignored.
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    /**
     * @return the envelope for the given a Zoom level while maintaining focus in the centre of the current viewport
     */
    public Envelope envelopeAtZoom(double level) {
        double cs = getScale();

        double scale = ScaleUtils.scaleForContext(context, level, Projection.resolve(context, TaskModelHelper.getUnitNameForKey(unitKey)));
        // Ratio of current to target scale; e.g. current 2 and target 4 gives 0.5, halving the
        // width and height.
        double zoomFact = cs / scale;

        // fix to the centre of current view
        Envelope old = getEnvelope();
        double w = old.getWidth() * zoomFact;
        double h = old.getHeight() * zoomFact;

        double cx = old.centre().x;
        double cy = old.centre().y;

        return new Envelope(
                cx - w / 2d,
                cx + w / 2d,
                cy - h / 2d,
                cy + h / 2d
        );
    }

    /**
     * @return the model coordinate envelope that is currently in the view
     */
    public Envelope getEnvelope() {
        double dx = view.getWidth() / scale;
        double dy = view.getHeight() / scale;
        // centre is the lower-left model origin, not the middle of the view.
        return new Envelope(centre.x, centre.x + dx, centre.y, centre.y + dy);
    }

    public double getMapScale() {
        String unit = TaskModelHelper.getUnitNameForKey(unitKey);
        return ScaleUtils.scaleForView(this.getView(), this.getEnvelope(), Projection.resolve(this.getView().getContext(), unit));
    }

    // formats the current map scale for the given unit
    public String formatScale(String unit) {
        return MeasureFormatter.cacheScale(unit, getMapScale());
    }

    public AffineTransform getTransform() {
        if(transform == null)
            updateTransform();
        return transform;
    }

    public double getScale() {
        return scale;
    }

    public View getView() {
        return view;
    }

    public void setScaleAndCentre(double scale, Coordinate centre) {
        setScale(scale);
        // Copies the coordinate but does not rebuild the transform; updateTransform must be called
        // afterwards.
        this.centre = new Coordinate(centre);
    }

    public void setScale(double scale) {
        if (scale == 0) {
            // Zero scale would make the view-to-model divisions infinite.
            Assert.shouldNeverReachHere("Scale in Viewport is not allowed to be zero.");
        }
        this.scale = scale;
    }

    public Coordinate toCoordinate(Point viewPt) {
        return toModelCoordinate(viewPt, getTransform());
    }

    /**
     * centralised transformation method to convert view Points to geographic Model Space Coordinates based on the provided transform
     *
     * @return a new Coordinate in model coordinate space
     */
    public Coordinate toModelCoordinate(Point viewPt, AffineTransform transform) {
        // get coordinate in model geographic space
        final double[] ptSrc = new double[]{viewPt.x, viewPt.y};
        final double[] ptDst = new double[2];

        transform.inverseTransform(ptSrc, 0, ptDst, 0, 1);
        return new Coordinate(ptDst[0], ptDst[1]);
    }

    public Coordinate[] fromFloatCoords(float[] src) {
        // Empty or odd-length input yields an empty array.
        if (src.length == 0 || src.length % 2 != 0) return new Coordinate[0];
        double[] dst = new double[src.length];
        for (int i = 0; i < dst.length; i++) dst[i] = src[i];
        return toCoordinates(dst);
    }

    public Coordinate[] fromIntCoords(int[] src) {
        if (src.length == 0 || src.length % 2 != 0) return new Coordinate[0];
        double[] dst = new double[src.length];
        for (int i = 0; i < dst.length; i++) dst[i] = src[i];
        return toCoordinates(dst);
    }

    /**
     * convert model coordinates into view coordinate system for Android rendering engine
     */
    public float[] toViewCoords(Coordinate... mcs) {
        // Returns null for no coordinates or when the transform fails; callers must check.
        if (mcs == null || mcs.length == 0) return null;
        final double[] src = flattenCoordinates(mcs);
        final float[] dst = new float[src.length];
        try {
            getTransform().transformToFloat(src, 0, dst, 0, mcs.length);
            return dst;
        } catch (TransformException e) {
            Logger.error("Viewport could not transform model coordinates to view coordinates " + e.getMessage());
        }
        return null;
    }

    public Point toViewPoint(Coordinate c) {
        return transformToView(c, getTransform());
    }

    /**
     * converts JTS coordinates geometry into a point array for android canvas in view coordinates
     */
    public float[] geometryToViewCoords(Geometry geom) {
        return toViewCoords(GeometryUtil2.getCoordinates(geom));
    }

    /**
     * creates the transform for the current viewport in view coordinates
     */
    public void updateTransform() {
        // rebuild internal class transform
        transform = MapViewport.createTransform((float) scale, centre, view.getHeight());
    }

    public static AffineTransform createTransform(double scale, Coordinate centre, int viewHeight) {
        AffineTransform a = new AffineTransform();
        // translate by the height so we are in bottom-left coordinate base
        a.translate(0, viewHeight);

        // flip the y axis so model y grows upwards
        a.scale(1, -1);

        // zoom factor
        a.scale(scale, scale);

        // move the view origin to the model origin
        a.translate(-centre.x, -centre.y);

        return a;
    }

    public void zoomAround(Coordinate world, double newLevel) {
        final Envelope newEnv = envelopeAtZoom(newLevel);
        setExtent(new Envelope(
                world.x - newEnv.getWidth() / 2,
                world.x + newEnv.getWidth() / 2,
                world.y - newEnv.getHeight() / 2,
                world.y + newEnv.getHeight() / 2
        ), null);
    }

    public void setExtentAndNotify(Envelope r) {
        applyExtent(r, null, true);
    }
}
