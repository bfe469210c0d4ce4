/*
 * Keeps a buffer of pending map coordinates plus finished JTS points, lines or polygons, and draws
 * them onto an Android canvas in view pixels. A type string picks the behaviour. GEOMETRIES_*
 * overlays collect coordinates, commit them as a geometry through addCoordinatesToGeometries, and
 * take them back with popLastGeometry, removeLastCoordinate or undo. Selection overlays draw
 * highlighted shapes from a per-kind coordinate map, and other types draw the buffer as an open
 * outline or a single marker. Each draw converts coordinates through the MapViewport and reuses
 * one shared Path, and overlays are grouped per type in a static registry.
 */
package overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.ArraySet;

import app.label.GeometryHelper;
import logging.Logger;
import app.render.MapViewport;
import app.render.ScaleUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;

/**
 * Shows jts geometries and lines on the screen.
 */
public class GeometryOverlay {
    // "SELECTION": selectet geometry, drawn in magenta
    protected final static int defaultColor = Color.argb(255, 30, 144, 255);
    /**
     * Zero means unset. When nonzero it replaces blue for GEOMETRIES_* overlays, for both paints
     * at construction and for the stroke paint again on each draw.
     */
    public static int highlightColor = 0;
    /**
     * Used for finished lines and polygons only when both this and highlightColor are nonzero.
     */
    public static int secondaryColor = 0;
    private static DecimalFormat decimalFormat = new DecimalFormat("#,##0.00");
    /**
     * Holds one list of overlays per type string, created on first request by getOverlays.
     */
    private static final Map<String, List<GeometryOverlay>> registry = new ConcurrentHashMap<>(4);
    private static final Lock registryLock = new ReentrantLock();
    /**
     * Created on first use by getGeometryFactory and shared by every instance.
     */
    private static GeometryFactory geometryFactory;

    protected boolean enabled;
    /**
     * Reused for every shape drawn. The drawing helpers append to it without resetting, so callers
     * reset it before each separate shape.
     */
    protected Path path;
    /**
     * Pending coordinates that are not yet committed as a geometry. For non-GEOMETRIES types this
     * is all that gets drawn apart from coordinatesByType.
     */
    protected ArrayList<Coordinate> coordinates;
    /**
     * The constructor creates only the one of these three lists that matches a GEOMETRIES_* type
     * and leaves the others null, which is why most methods null-check them.
     */
    protected ArrayList<Geometry> lines;
    protected ArrayList<Geometry> polygons;
    protected ArrayList<Geometry> points;
    private Paint strokePaint, fillPaint, haloPaint;
    private String type = null;
    /**
     * The selection drawing in draw reads the keys "Point", "LineString" and "Polygon".
     */
    private HashMap<String, List<Coordinate[]>> coordinatesByType; // jts geometry by type, e.g. "Point"
    /**
     * Only reported by isVisible. draw is gated by enabled instead.
     */
    private boolean visible = true;

    /***
     * Constructor, sets up the paints for the given overlay type.
     */
    public GeometryOverlay(String type) {
        path = new Path();
        coordinates = new ArrayList<>();
        coordinatesByType = new HashMap<>();
        enabled = true;

        this.type = type;

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.BLUE);

        // The density-scaled width is truncated to int. If that gives 0, a fixed 6 pixels is used.
        int strokeW = (int) ScaleUtils.densityScaled(3);
        if (strokeW == 0)
            strokeW = 6;
        strokePaint.setStrokeWidth(strokeW);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        // Selection types get a magenta fill at alpha 192. The two nested branches then adjust
        // alpha and width and add a halo paint, which only SHOW_SELECTION and MULTI_SELECTION
        // receive.
        if ("SELECTION".equals(type) || "MULTI_SELECTION".equals(type) || "SHOW_SELECTION".equals(type)) {
            fillPaint.setColor(Color.MAGENTA);
            fillPaint.setAlpha(192);
            if ("SHOW_SELECTION".equals(type)) {
                strokePaint.setStrokeWidth(strokePaint.getStrokeWidth() * 1.5F);
                fillPaint.setAlpha(255);
                haloPaint = new Paint();
                haloPaint.setColor(Color.WHITE);
                haloPaint.setAlpha(255);
            }
            if ("MULTI_SELECTION".equals(type)) {
                fillPaint.setAlpha(127);
                strokePaint.setColor(Color.MAGENTA);
                haloPaint = new Paint();
                haloPaint.setColor(Color.MAGENTA);
                haloPaint.setAlpha(255);
            }
        } else if ("GEOMETRIES_POINTS".equals(type) || "GEOMETRIES_LINES".equals(type) || "GEOMETRIES_POLYGONS".equals(type)) {
            if (highlightColor != 0) {
                strokePaint.setColor(highlightColor);
                fillPaint.setColor(highlightColor);
            } else {
                strokePaint.setColor(Color.BLUE);
                fillPaint.setColor(Color.BLUE);
            }
            // Widths compound: a base of 6 becomes 9 for lines and polygons and 18 for points,
            // because points are doubled again and drawPoint uses the stroke width as dot size.
            strokePaint.setStrokeWidth(strokePaint.getStrokeWidth() * 1.5f);
            fillPaint.setAlpha(64);
            switch (type) {
                case "GEOMETRIES_POINTS":
                    strokePaint.setStrokeWidth(strokePaint.getStrokeWidth() * 2);
                    if (points == null)
                        points = new ArrayList<>();
                    break;
                case "GEOMETRIES_LINES":
                    if (lines == null)
                        lines = new ArrayList<>();
                    break;
                case "GEOMETRIES_POLYGONS":
                    if (polygons == null)
                        polygons = new ArrayList<>();
                    break;
                default:
                    break;
            }
        } else {
            // Any other type keeps the blue stroke and gets a translucent cyan fill.
            fillPaint.setColor(Color.CYAN);
            fillPaint.setAlpha(64);
        }
    }

    /**
     * Uses a double-checked creation under the lock, so concurrent first calls for one type end up
     * sharing a single list. The live list is returned, so additions by one caller are seen by
     * all.
     */
    public static List<GeometryOverlay> getOverlays(String type1) {
        if (registry.get(type1) == null) {
            registryLock.lock();
            if (registry.get(type1) == null) {
                registry.put(type1, new ArrayList<GeometryOverlay>());
            }
            registryLock.unlock();
        }
        return registry.get(type1);
    }

    /**
     * Rebuilds the buffer as the given coordinates followed by the old pending ones. removeLast
     * drops the array's final element, so polygon ring A,B,C,A with pending D becomes A,B,C,D.
     */
    private void prependCoordinates(Coordinate[] coordinateArray, boolean removeLast) {
        if (coordinateArray == null || coordinateArray.length == 0)
            return;
        ArrayList<Coordinate> list = new ArrayList<>(coordinateArray.length + coordinates.size());
        int len = coordinateArray.length;
        for (int i = 0; i < len; i++) {
            Coordinate coord = coordinateArray[i];
            if (!removeLast || i < len - 1)
                list.add(coord);
        }
        list.addAll(coordinates);
        coordinates.clear();
        coordinates = list;
    }

    /**
     * Compares each overlay's type string with uri, removes only the first match, and clears it
     * first if asked. It returns false when there is no list for type1 or nothing matches.
     */
    public static boolean removeOverlay(String type1, String uri, boolean clear) {
        List<GeometryOverlay> overlays = registry.get(type1);
        if (overlays == null)
            return false;
        for (GeometryOverlay overlay : overlays) {
            if (overlay.getType().toString().equals(uri)) {
                if (clear)
                    overlay.clear();
                return overlays.remove(overlay);
            }
        }
        return false;
    }

    /**
     * Empties the pending buffer, the per-kind map and the finished geometry lists. Paints, type,
     * enabled and visible are kept.
     */
    public void clear() {
        path.reset();
        coordinates.clear();
        coordinatesByType.clear();
        if (points != null)
            points.clear();
        if (lines != null)
            lines.clear();
        if (polygons != null)
            polygons.clear();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Because clear() runs first, finished geometries and the per-kind map are discarded too, not
     * only the pending coordinates.
     */
    public void setCoordinates(Coordinate[] coordinateArray) {
        clear();
        if (coordinateArray != null) {
            coordinates.addAll(Arrays.asList(coordinateArray));
        }
    }

    /**
     * A null argument is ignored. The given Paint object is kept by reference, so later changes to
     * it show up in drawing.
     */
    public void setStrokePaint(Paint strokePaint1) {
        if (strokePaint1 != null)
            strokePaint = strokePaint1;
    }

    public void setEnabled(boolean enabled1) {
        this.enabled = enabled1;
    }

    public void addCoordinate(Coordinate coordinate) {
        coordinates.add(coordinate);
    }

    public void addCoordinates(Coordinate[] coordinateArray) {
        if (coordinateArray != null) {
            coordinates.addAll(Arrays.asList(coordinateArray));
        }
    }

    /**
     * With exactly three entries already present, the incoming Point, LineString and Polygon lists
     * are appended to the existing ones. Otherwise putAll makes incoming entries replace any
     * existing entries with the same key.
     */
    public void mergeCoordinatesByType(HashMap<String, List<Coordinate[]>> coordinatesByType) {
        if (coordinatesByType != null) {
            if (this.coordinatesByType.size() == 3) {
                this.coordinatesByType.get("Point").addAll(coordinatesByType.get("Point"));
                this.coordinatesByType.get("LineString").addAll(coordinatesByType.get("LineString"));
                this.coordinatesByType.get("Polygon").addAll(coordinatesByType.get("Polygon"));
            } else {
                this.coordinatesByType.putAll(coordinatesByType);
            }
        }
    }

    /**
     * @return null, if no error. Otherwise a message, why the geometry is not valid.
     */
    public String addCoordinatesToGeometries() {
        // On success the pending coordinates are cleared. When a message is returned they are left
        // in place, so the user can keep editing. An empty buffer returns null without adding
        // anything.
        if ("GEOMETRIES_POINTS".equals(type)) {
            for (Coordinate coordinate : coordinates) {
                points.add(getGeometryFactory().createPoint(coordinate));
            }
            coordinates.clear();
        } else if ("GEOMETRIES_LINES".equals(type)) {
            if (coordinates.size() == 0)
                return null;
            // A line needs at least two pending coordinates. A single one returns an error and
            // stays pending.
            if (coordinates.size() > 1) {
                LineString line = getGeometryFactory().createLineString(toCoordinateArray());
                if (line.isEmpty()) {
                    return "line empty!";
                } else if (!line.isValid()) {
                    return "line not valid!";
                }
                lines.add(line);
                coordinates.clear();
            } else {
                return "1 point is no line!";
            }
        } else if ("GEOMETRIES_POLYGONS".equals(type)) {
            if (coordinates.size() == 0)
                return null;
            // A polygon needs three or more coordinates. The first is appended to close the ring,
            // so A,B,C becomes A,B,C,A with four coordinates.
            if (coordinates.size() > 2) {
                Coordinate[] coordinateArray = toCoordinateArray();
                Coordinate[] coordinateList = new Coordinate[coordinateArray.length + 1];
                System.arraycopy(coordinateArray, 0, coordinateList, 0, coordinateArray.length);
                coordinateList[coordinateList.length - 1] = coordinateArray[0];
                LinearRing shell = getGeometryFactory().createLinearRing(coordinateList);
                // The checks run in this order, so the message names the first test the ring
                // fails.
                if (shell.isEmpty()) {
                    return "polygon empty!";
                } else if (!shell.isClosed()) {
                    return "polygon not closed!";
                } else if (!shell.isRing()) {
                    return "poylgon has not allowed intersection!";
                } else if (!shell.isValid()) {
                    return "polygon not valid!";
                }
                Polygon polygon = getGeometryFactory().createPolygon(shell, null);
                polygons.add(polygon);
                coordinates.clear();
            } else {
                return "< 3 points - is not a polygon!";
            }
        } else {
            return "addCoordinatesToGeometries not supported for overlay " + type;
        }
        return null;
    }

    /**
     * Draws with the overlay's own stroke paint. drawPathWith lets draw pass a temporary paint
     * through the same shared path.
     */
    protected void drawPath(Canvas canvas, float[] coordinateArray) {
        drawPathWith(canvas, coordinateArray, strokePaint);
    }

    protected void drawPathWith(Canvas canvas, float[] coordinateArray, Paint strokePaint) {
        drawPolyline(canvas, coordinateArray, strokePaint, path);
    }

    /**
     * Draws coordinateArray (=[x1, y1, ..., xn, yn]) on canvas as polyline.
     */
    protected void drawPolyline(Canvas canvas, float[] coordinateArray, Paint strokePaint, Path path) {
        // Needs at least two points, that is four floats. A trailing odd float is ignored, and the
        // first pair starts the path with moveTo.
        if (coordinateArray == null || coordinateArray.length < 4)
            return;
        for (int i = 0; i < coordinateArray.length - 1; i = i + 2) {
            if (i == 0)
                path.moveTo(coordinateArray[0], coordinateArray[1]);
            else
                path.lineTo(coordinateArray[i], coordinateArray[i + 1]);
        }
        canvas.drawPath(path, strokePaint);
    }

    protected void drawPolygon(Canvas canvas, float[] coordinateArray, boolean closePolygon) {
        if (coordinateArray == null || coordinateArray.length < 4)
            return;
        // a repeated coordinate closes the current ring and starts a new one
        Set<Object> coordinateSet = new ArraySet<>();
        boolean isSmallPolygon = false;
        // Example with the pairs A,B,C,A,D,E,D: A moveTo, B and C lineTo, A lineTo and close. D
        // then starts with moveTo, E lineTo, and D lineTo and close. Closing happens only when
        // closePolygon is set, and the last pair is always closed then.
        for (int i = 0; i < coordinateArray.length - 1; i = i + 2) {
            Coordinate coordinate = new Coordinate(coordinateArray[i], coordinateArray[i + 1]);
            if (isSmallPolygon || i == 0)
                path.moveTo((float) coordinate.x, (float) coordinate.y);
            else
                path.lineTo((float) coordinate.x, (float) coordinate.y);
            // Checked before the add, so the first occurrence of a point never counts as a repeat.
            // Coordinate equality here compares exact x and y values.
            isSmallPolygon = coordinateSet.contains(coordinate);
            if (closePolygon && (isSmallPolygon || i == coordinateArray.length - 2))
                path.close();
            coordinateSet.add(coordinate);
        }
        // The fill is drawn first so the outline lies on top of it.
        canvas.drawPath(path, fillPaint);
        canvas.drawPath(path, strokePaint);
    }

    /**
     * Moves the last finished line or polygon back in front of the pending coordinates so it can
     * be edited again. For polygons the ring's closing duplicate is dropped, because committing
     * re-adds it. Other types do nothing.
     */
    public void popLastGeometry() {
        if ("GEOMETRIES_LINES".equals(type)) {
            if (lines == null || lines.isEmpty())
                return;
            prependCoordinates(lines.remove(lines.size() - 1).getCoordinates(), false);
        } else if ("GEOMETRIES_POLYGONS".equals(type)) {
            if (polygons == null || polygons.isEmpty())
                return;
            prependCoordinates(polygons.remove(polygons.size() - 1).getCoordinates(), true);
        }
    }

    public Coordinate[] toCoordinateArray() {
        return coordinates.toArray(new Coordinate[0]);
    }

    /**
     * Points count both finished and pending entries. Lines and polygons count only finished
     * geometries, and other types count pending coordinates.
     */
    public int getCount() {
        int count = 0;
        if ("GEOMETRIES_POINTS".equals(type)) {
            if (points != null)
                count = points.size();
            if (coordinates != null)
                count += coordinates.size();
        } else if ("GEOMETRIES_LINES".equals(type)) {
            if (lines != null)
                count = lines.size();
        } else if ("GEOMETRIES_POLYGONS".equals(type)) {
            if (polygons != null)
                count = polygons.size();
        } else if (coordinates == null)
            count = 0;
        else
            count = coordinates.size();
        return count;
    }

    protected GeometryFactory getGeometryFactory() {
        if (geometryFactory == null)
            geometryFactory = new GeometryFactory();
        return geometryFactory;
    }

    /**
     * Returns null after logging a warning for any type other than the three GEOMETRIES_* types.
     */
    public GeometryCollection getGeometries2() {
        GeometryCollection result = null;
        if ("GEOMETRIES_POINTS".equals(type)) {
            result = getGeometryFactory().createGeometryCollection(points.toArray(new Geometry[0]));
        } else if ("GEOMETRIES_LINES".equals(type)) {
            result = getGeometryFactory().createGeometryCollection(lines.toArray(new Geometry[0]));
        } else if ("GEOMETRIES_POLYGONS".equals(type)) {
            result = getGeometryFactory().createGeometryCollection(polygons.toArray(new Geometry[0]));
        } else {
            Logger.warn("getGeometries() not supported for overlay " + type);
        }
        return result;
    }

    public Coordinate getLastCoordinate() {
        if (coordinates == null || coordinates.size() == 0)
            return null;
        return coordinates.get(coordinates.size() - 1);
    }

    public Paint getStrokePaint() {
        return strokePaint;
    }

    public Object getType() {
        return type;
    }

    /**
     * The viewport argument is not consulted.
     */
    public boolean isVisible(MapViewport mapViewport) {
        return visible;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns false when disabled or when a non-GEOMETRIES overlay has nothing to draw, and true
     * otherwise.
     */
    public boolean draw(MapViewport viewport, Canvas canvas) {
        if (!enabled)
            return false;
        this.path.reset();

        float[] coordinateArray = transformCoordinates(viewport, coordinates);

        // The stroke colour is set again on each draw because the line and polygon branches change
        // it part way through.
        if ("GEOMETRIES_POINTS".equals(type)) {
            if (highlightColor != 0) {
                strokePaint.setColor(highlightColor);
            } else {
                strokePaint.setColor(Color.BLUE);
            }

            if (coordinateArray != null) {
                for (int i = 0; i < coordinateArray.length - 1; i = i + 2) {
                    canvas.drawPoint(coordinateArray[i], coordinateArray[i + 1], strokePaint);
                }
            }
            // Only the first converted coordinate of each point geometry is used.
            for (Geometry geometry : points) {
                float[] screenCoord = viewport.toViewCoords(geometry.getCoordinates());
                canvas.drawPoint(screenCoord[0], screenCoord[1], strokePaint);
            }
            return true;
        } else if ("GEOMETRIES_LINES".equals(type)) {
            if (highlightColor != 0) {
                strokePaint.setColor(highlightColor);
            } else {
                strokePaint.setColor(Color.BLUE);
            }
            if (coordinateArray != null) {
                // A single pending coordinate is shown as a dot, and two or more as an open
                // polyline. No pending coordinates draws nothing.
                if (coordinateArray.length == 2)
                    canvas.drawPoint(coordinateArray[0], coordinateArray[1], strokePaint);
                else if (coordinateArray.length > 2) {
                    drawPath(canvas, coordinateArray);
                }
            }
            // Finished geometries are drawn in secondaryColor when both colours are set, in
            // highlightColor when only that is set, and in defaultColor otherwise.
            if (highlightColor != 0 && secondaryColor != 0) {
                strokePaint.setColor(secondaryColor);
            } else if (highlightColor != 0) {
                strokePaint.setColor(highlightColor);
            } else {
                strokePaint.setColor(defaultColor);
            }
            for (Geometry line : lines) {
                // Reset before each line so earlier lines are not stroked again.
                path.reset();
                drawPath(canvas, viewport.toViewCoords(line.getCoordinates()));
            }
            return true;
        } else if ("GEOMETRIES_POLYGONS".equals(type)) {
            if (highlightColor != 0) {
                strokePaint.setColor(highlightColor);
            } else {
                strokePaint.setColor(Color.BLUE);
            }
            if (coordinateArray != null) {
                // An empty pending buffer gives zero floats, which drawPolygon ignores. Two
                // pending coordinates give a closed two-point shape.
                if (coordinateArray.length == 2)
                    canvas.drawPoint(coordinateArray[0], coordinateArray[1], strokePaint);
                else {
                    drawPolygon(canvas, coordinateArray, true);
                }
            }
            if (highlightColor != 0 && secondaryColor != 0) {
                strokePaint.setColor(secondaryColor);
            } else if (highlightColor != 0) {
                strokePaint.setColor(highlightColor);
            } else {
                strokePaint.setColor(defaultColor);
            }
            for (Geometry polygon : polygons) {
                path.reset();
                Coordinate[] coordinates = polygon.getCoordinates();
                drawPolygon(canvas, viewport.toViewCoords(coordinates), true);
            }
            return true;
        }
        // Both the pending buffer and the per-kind map are empty, so there is nothing to draw.
        if (this.coordinates.isEmpty() && (this.coordinatesByType == null || this.coordinatesByType.size() == 0))
            return false;
        if ("MULTI_SELECTION".equals(type) || "SHOW_SELECTION".equals(type)) {
            float strokeWidth = strokePaint.getStrokeWidth();
            // The halo is 1.75 times the stroke. A stroke of 9 under SHOW_SELECTION gives 15.75,
            // and a stroke of 6 under MULTI_SELECTION gives 10.5.
            float haloStroke = strokeWidth * 1.75F;
            Paint mapPaint = new Paint();
            mapPaint.setStyle(Paint.Style.STROKE);
            if (this.coordinatesByType != null && this.coordinatesByType.size() > 0) {
                // For SHOW_SELECTION the polygon fill is dropped to alpha 75 and the saved alpha
                // is restored right after, so the point circles below still use the full alpha.
                int alpha = fillPaint.getAlpha();
                if ("SHOW_SELECTION".equals(type))
                    fillPaint.setAlpha(75);
                for(Coordinate[] poly: this.coordinatesByType.get("Polygon")) {
                    drawPolygon(canvas, transformArray(viewport, poly), true);
                }
                fillPaint.setAlpha(alpha);
                for(Coordinate[] line: this.coordinatesByType.get("LineString")) {
                    float[] lineArray = transformArray(viewport, line);
                    // Each line is drawn twice: a wide blue underlay at halo width, then magenta
                    // at the normal stroke width on top.
                    mapPaint.setStrokeWidth(haloStroke);
                    mapPaint.setColor(Color.BLUE);
                    drawPathWith(canvas, lineArray, mapPaint);
                    mapPaint.setStrokeWidth(strokeWidth);
                    mapPaint.setColor(Color.MAGENTA);
                    drawPathWith(canvas, lineArray, mapPaint);
                }
                for(Coordinate[] point: this.coordinatesByType.get("Point")) {
                    float[] pointArray = transformArray(viewport, point);
                    // A halo-coloured circle with the halo radius goes under a smaller
                    // fill-coloured circle with the stroke-width radius.
                    canvas.drawCircle(pointArray[0], pointArray[1], haloStroke, haloPaint);
                    canvas.drawCircle(pointArray[0], pointArray[1], strokeWidth, fillPaint);
                }
            } else
                for (int i = 0; i < coordinateArray.length - 1; i = i + 2) {
                    // Without a per-kind map, each pending coordinate gets the same halo-and-fill
                    // dot.
                    canvas.drawCircle(coordinateArray[i], coordinateArray[i + 1], haloStroke, haloPaint);
                    canvas.drawCircle(coordinateArray[i], coordinateArray[i + 1], strokeWidth, fillPaint);
                }
        } else {
            // Any count other than exactly one coordinate is drawn as a filled open outline. A
            // null or too-short array is ignored by drawPolygon.
            if (coordinateArray == null || coordinateArray.length != 2) {
                drawPolygon(canvas, coordinateArray, false);
                // The label helper receives both the screen floats and the map coordinates.
                if ("LINE_MEASURE".equals(type) && coordinateArray != null) {
                    GeometryHelper.instance.drawLabels(canvas, coordinateArray, coordinates);
                }
            } else {
                if ("SELECTION".equals(type)) {
                    int half = (int) ScaleUtils.densityScaled(9);
                    float x = coordinateArray[0];
                    float y = coordinateArray[1];
                    // ~18x18dp
                    canvas.drawRect(x - half, y - half, x + half, y + half, fillPaint);
                } else if ("TRACK_POINT".equals(type)) {
                    // A ring with a radius of twice the stroke width, with a dot at its centre.
                    float half = strokePaint.getStrokeWidth() * 2f;
                    canvas.drawCircle(coordinateArray[0], coordinateArray[1], half, strokePaint);
                    canvas.drawPoint(coordinateArray[0], coordinateArray[1], strokePaint);
                } else {
                    canvas.drawPoint(coordinateArray[0], coordinateArray[1], strokePaint);
                }
            }
        }
        return true;
    }

    /**
     * Converts the list to an array and then to interleaved view floats x1, y1, x2, y2 and so on.
     */
    protected float[] transformCoordinates(MapViewport viewport, ArrayList<Coordinate> coordinates) {
        return transformArray(viewport, coordinates.toArray(new Coordinate[0]));
    }

    protected float[] transformArray(MapViewport viewport, Coordinate[] coordinateArray) {
        return viewport.toViewCoords(coordinateArray);
    }

    /**
     * Drops the last pending coordinate. Only when none are pending does it drop the last finished
     * point, and finished lines and polygons are left alone.
     */
    public void removeLastCoordinate() {
        if (coordinates.size() == 0) {
            if (points != null && points.size() > 0)
                points.remove(points.size() - 1);
        } else
            coordinates.remove(coordinates.size() - 1);
    }

    /**
     * undos last add of coordinate, point, line or polygon
     */
    public void undo() {
        // Pending coordinates are all discarded at once, not one by one. Only when none are
        // pending is the last finished geometry removed, and an overlay from this constructor has
        // at most one such list.
        if (coordinates != null && coordinates.size() > 0) {
            coordinates.clear();
            return;
        }
        if (points != null && points.size() > 0) {
            points.remove(points.size() - 1);
        }
        if (lines != null && lines.size() > 0) {
            lines.remove(lines.size() - 1);
        }
        if (polygons != null && polygons.size() > 0) {
            polygons.remove(polygons.size() - 1);
        }
    }
}
