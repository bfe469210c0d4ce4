/*
 * Draws a layer's features onto an Android canvas. Points get an SVG symbol looked up by their
 * "code" attribute, or a plain circle when no symbol is found or the map scale is above 25000.
 * Other geometries are flattened into parts: each part is stroked, and polygons also get a
 * translucent fill. drawFeatures runs the loop: it widens the viewport envelope, sets both paints
 * from getColor or getAlternateColor, then takes the point or path branch for each feature and
 * registers click areas with the RenderContext. Static helpers reduce GeometryRecord lists to a
 * common type, code, average weight or coordinate array.
 */
package app.render;

import app.geometry.GeometryFlattener;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;

import de.garverex.android.feature.Feature;
import de.garverex.riwajump.model.layerable.AbstractLayerableModel;

import com.caverock.androidsvg.SVG;
import svgrender.SvgStyle;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

import app.geometry.GeometryUtil2;
import logging.Logger;
import app.survey.GeometryRecord;
import app.survey.SurveyManager;
import app.util.ScaleUtil;
import app.render2.StyledLayer;
import app.selection.RenderContext;
import app.selection.RenderUtils;
import org.tinylog.Level;
import app.task2.CancelToken;

/**
 * Basisklasse für symbolisierte Renderer:
 * - enthält Geometryfactory
 * - baut Symbologie aus den survey-Symbolen
 */
public abstract class AbstractSymbolRenderer extends BaseLayer
{
    /**
     * Created lazily by getGeometryFactory and shared by every renderer instance.
     */
    private static GeometryFactory geometryFactory;
    /**
     * Rendered symbols keyed by symbol file name plus stroke colour, so one symbol drawn in two
     * layer colours gets two entries; the map is static, shared by all instances and never cleared
     * here.
     */
    private static Map<String,Picture> pictureCache = new HashMap(14);

    /**
     * The constructor raises this to at least the density-scaled 8 pixels; it serves as the
     * default point radius, the half-side of the click square and the label inset.
     */
    protected float symbolSize = 10f;   // Standard-Symbolgröße in Pixel

    /**
     * Scratch objects handed to StyledLayer.drawPictureWithSize on every symbol draw; together
     * with matrix below they are reused instead of allocated per point.
     */
    private Rect symBounds = new Rect(0, 0, 0, 0);
    private RectF symbolFrame = new RectF(0f, 0f, 0f, 0f);   // temporaere View-Koords
    private Matrix matrix = new Matrix();

    private Paint labelPaint;
    protected Paint fillPaint = new Paint();
    protected Paint strokePaint = new Paint();
    /**
     * The three display flags are static, so a setter call changes labels, heights or colours for
     * every renderer at once.
     */
    private static boolean labels = false;          // true: Codes anzeigen
    private static boolean showHeights = false;
    private static boolean showChanged = false;

    /**
     * Together with selectedId: drawFeatures paints a magenta circle over the first point whose id
     * equals selectedId while this is true.
     */
    protected static boolean highlight = true;       // aktuelles Feature hervorheben?
    protected static String selectedId;             // Id des aktuell ausgewählten Feature

    protected AbstractSymbolRenderer(AbstractLayerableModel model, Context context)
    {
        super(model, context);

        // With a densityScaled(8) of 16 on a dense screen, the size becomes 16 instead of the
        // default 10.
        symbolSize  = Math.max(symbolSize, ScaleUtils.densityScaled(8));  // Minimalgröße

        labelPaint = new Paint();
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTextAlign(Paint.Align.LEFT);
        labelPaint.setTextSize(ScaleUtils.densityScaled(18));
    }

    protected static GeometryFactory getGeometryFactory()
    {
        if (geometryFactory == null)
            geometryFactory = new GeometryFactory();

        return geometryFactory;
    }

    /**
     * Kann in GeometryRecord-Liste ein gemeinsamer Positionstyp identifiziert werden?
     * Liefert null, wenn die Liste fehlt oder leer ist, ein Eintrag keine Zahl hat
     * oder Typ 3 mit einem anderen Typ gemischt ist.
     *
     * @return null oder gemeinsame Zahl der Geometrie
     */
    protected static Integer commonPositionType(List<GeometryRecord> records)
    {
        if (records == null )
            return null;

        // Example: numbers [2, 2, 1] give 1, and [1, 2] also give 1, because a 2 after a 1 matches
        // no branch and the first value stays. [4, 5] give 4, [2, 3] give null, and an empty list
        // gives null because nothing is ever assigned.
        Integer positionType = null;

        for (GeometryRecord record: records)
        {
            Integer recordPositionType = record.getNumber();

            if (recordPositionType != null)
            {
                if (positionType == null)
                    positionType = recordPositionType;
                else if (positionType.intValue() == recordPositionType.intValue())
                    continue;
                else if (positionType == 3 || recordPositionType == 3)
                    return null;
                else if (positionType == 2 && recordPositionType == 1)
                    positionType = recordPositionType;          // Typ 2 und 1 gemischt: Typ 1 verwenden
            }
            else
                return null;
        }
        return positionType;
    }

    /**
     * Grafisches Symbol zu einem Layercode ermitteln und in ein
     * Picture lesen.
     *
     * @return null oder Picture-Klasse mit gelesenem Symbol
     */
    private Picture loadPicture(SurveyManager manager, Paint strokePaint, Paint fillPaint, String code)
    {
        // Maps the layer code to a symbol file name; null means no symbol is assigned, and the
        // caller then draws the default circle.
        String fileName = manager.getSymbolByCode(context, code);
        if (fileName == null)
            return null;

        // The bytes are read before the cache is checked, so every call reads the symbol data even
        // when the picture is already cached.
        byte[] data = manager.loadSymbolBytes(context, fileName);

        if (data == null)
            return null;    // Wenn keine Zuordnungstabelle  oder Symbole gefunden werden

        // With a red stroke (Color.RED, -65536) and file "a.svg", the key is "a.svg_-65536"; the
        // fill colour is not part of the key.
        String keyString = fileName + '_' + strokePaint.getColor();
        Picture picture = pictureCache.get(keyString);

        // The brace-less if guards the whole try/catch, so parsing and rendering run only on a
        // cache miss.
        if (picture == null)
        try
        {
            ByteArrayInputStream inStream = new ByteArrayInputStream(data);
            SVG doc = SVG.getFromInputStream(inStream);
            SvgStyle renderOptions = SvgStyle.getInstance();

            // Both paints are applied to the style before rendering, so the cached picture carries
            // the layer's colours.
            renderOptions.filter(fillPaint, strokePaint);
            picture = doc.renderToPicture(renderOptions);

            pictureCache.put(keyString, picture);
        }
        catch (Exception ex)
        {
            // On a parse failure nothing is cached, so the same symbol is parsed again on every
            // later call and fails each time.
            Logger.error("could not read symbol "+fileName);
            return null;
        }
        return picture;
    }

    /**
     * Erlaubt einen Duplikat-Koordinaten-Test zwischen der aktuellen und der
     * letzten GeometryRecord-Liste.
     */
    protected static boolean isSameAsLast(GeometryRecord curRecord, List<GeometryRecord> list)
    {
        // Compares only against the last list element; a null record, a null list or an empty list
        // yields false.
        if (curRecord == null || list == null || list.size() == 0)
            return false;

        return curRecord.hasSameCoordinate(list.get(list.size() - 1));
    }

    public static boolean isShowLabels()
    {
        return labels;      // true, wenn Codes bei den Punkten angezeigt werden sollen
    }

    public static boolean isShowHeights() {
        return showHeights;
    }

    public static boolean isUseAlternateColor() {
        return showChanged;
    }

    private void drawLabel(Canvas canvas, float x, float y, float inset, String label)
    {
        if (!isShowLabels() || label == null || label.trim().isEmpty())
            return;

        // The text starts two insets right of the point and sits one inset above it: inset 10 at
        // (100,50) puts it at (120,40).
        float labelX = x+inset*2;
        float labelY = y-inset;
        canvas.drawText(label, labelX, labelY, labelPaint);
    }

    private void drawHeight(Canvas canvas, float x, float y, float inset, float height)
    {
        // Heights of zero or less are treated as missing and not drawn.
        if (!isShowHeights() || height <= 0)
            return;

        // Same x as the code label but three insets down, so (100,50) with inset 10 gives
        // (120,80), below the code label.
        float labelX = x+inset*2;
        float labelY = y+inset*3;
        String label = ScaleUtil.formatFloat(height);
        canvas.drawText(label, labelX, labelY, labelPaint);
    }

    public static void setShowLabels(boolean value)
    {
        labels = value;
    }

    public static void setShowHeights(boolean value) {
        showHeights = value;
    }

    public static void setUseAlternateColor(boolean value)
    {
        showChanged = value;
    }

    protected abstract int getColor();
    protected abstract int getAlternateColor();

    private void applyColors()
    {
        // Stroke and fill always get the same colour. This runs once per drawFeatures pass, so a
        // changed alternate-colour flag shows on the next pass.
        strokePaint.setColor(isUseAlternateColor() ? getAlternateColor() : getColor());
        fillPaint.setColor(  isUseAlternateColor() ? getAlternateColor() : getColor());
    }

    protected boolean isDrawable(Geometry record)
    {
        if (record.isEmpty())
            return false;

        // Parts flagged by GeometryUtil2.isExcluded are skipped like empty ones.
        if (GeometryUtil2.isExcluded(record))
            return false;

        return true;
    }

    protected void drawFeatures(List<Feature> features,
                                MapViewport viewport,
                                Canvas canvas,
                                CancelToken cancel,
                                RenderContext slConfig)
    {
        // A new manager per pass, used only for symbol lookups in drawFeature.
        SurveyManager manager = new SurveyManager();
        // Truncated to whole units. Later thresholds: symbols are used at 25000 or below, labels
        // and heights at 5000 or below.
        long mapScale = (long)viewport.getMapScale();
        // View position of the selected point; set only once per pass, by the first matching
        // feature.
        Float hlX = null, hlY = null;

        // Viewport um 10% erweitern, damit Symbole rechts und links nicht abgeschnitten werden!
        Envelope limits = viewport.getEnvelope();
        // JTS expandBy moves every side out by the given distance, so with a width of 1000 each
        // side moves 100 and the box grows by 200 in both width and height.
        limits.expandBy(limits.getWidth()*0.10d);

        applyColors();

        // One converter for the whole pass, shared by all non-point geometries.
        PathConverter pathConverter = new PathConverter(viewport);

        for (Feature feature : features)
        {
            // Checked before each feature; features already drawn stay on the canvas when the pass
            // stops.
            if (cancel != null && cancel.isCancelled())
                break;

            Geometry geometry = feature.getGeometry();

            // isValid is JTS topological validity, so for example self-intersecting polygons are
            // skipped with a warning rather than drawn.
            if (geometry == null || geometry.isEmpty() || !geometry.isValid())
            {
                Logger.log(Level.WARN, "no valid geometry for id "+feature.getID());
                continue;
            }

            if (geometry instanceof Point)
            {
                Coordinate coord = geometry.getCoordinate();

                // Only points are tested against the widened envelope; lines and polygons are
                // converted whatever their position.
                if (coord == null || !limits.contains(coord))
                    continue;

                float viewCoords[] = viewport.geometryToViewCoords(geometry);

                if (viewCoords == null)
                {
                    Logger.log(Level.WARN,"no view coords for point id "+feature.getID());
                    continue;
                }

                // Only a single x/y pair is drawn; any other length is logged.
                if (viewCoords.length == 2)
                {
                    float x = viewCoords[0];
                    float y = viewCoords[1];

                    // The hlX == null test keeps the first match if several features share the
                    // selected id.
                    if (hlX == null && selectedId != null && selectedId.equals(feature.getID()))
                    {
                        hlX = x;
                        hlY = y;
                    }

                    drawFeature(manager, viewport, mapScale, canvas, x, y, slConfig, feature);
                }
                else
                    Logger.log(Level.WARN,"point has "+viewCoords.length+" coordinates, id "+feature.getID());
            }
            else
            {
                float viewCoords[] = viewport.toViewCoords(geometry.getCoordinates());

                // Fewer than four floats means fewer than two vertices, which cannot form a line.
                if (viewCoords == null || viewCoords.length < 4)
                {
                    Logger.log(Level.WARN,"geometry has too few coordinates, id "+feature.getID());
                    continue;
                }

                // The whole geometry is registered as the click area before it is drawn.
                slConfig.register(geometry, feature, true);

                String label = null;

                // The code label is placed at the first vertex, and only at scales of 5000 or
                // below.
                if (mapScale <= 5000)
                    label = feature.getString("code");

                if (label != null)
                    drawLabel(canvas, viewCoords[0], viewCoords[1], symbolSize, label);

                drawGeometry(canvas, geometry, pathConverter);

            }

            // This runs after every feature once the selected point is known, so the highlight is
            // repainted on top of whatever was drawn after it. It has a radius of half symbolSize,
            // and the original fill colour is restored for the next feature.
            if (hlX != null && hlY != null && highlight)
            {
                int color = fillPaint.getColor();
                fillPaint.setColor(0xFFFF00FF);
                canvas.drawCircle(hlX, hlY, symbolSize / 2, fillPaint);
                fillPaint.setColor(color);
            }
        }
    }

    protected void drawGeometry(Canvas canvas, Geometry geometry, PathConverter converter)
    {
        // Multi-geometries and collections become separate parts, so each part is checked with
        // isDrawable and drawn on its own.
        List<Geometry> flattened = GeometryFlattener.flatten(geometry);

        for (Geometry record: flattened)
            if (isDrawable(record))
            {
                drawGeometryPath(converter, canvas, strokePaint, record);

                // For polygons the translucent fill is painted after the outline and over it.
                if (record instanceof Polygon)
                    drawFill(canvas, converter, record);
            }
    }


    //--------------------------------------------------------------------------------
    // Zeichenmethoden
    //--------------------------------------------------------------------------------

    protected float[] recordsToViewCoords(MapViewport viewport, List<GeometryRecord> records)
    {
        // Two floats per record in record order. Each record's geometry must map to at least two
        // view floats, and only the first pair is used.
        float coords[] = new float[records.size() * 2];
        int i=0;

        for (GeometryRecord record: records)
        {
            float pts[] = viewport.geometryToViewCoords(record.getGeometry());
            coords[i]   = pts[0];
            coords[i+1] = pts[1];
            i += 2;
        }
        return coords;
    }

    private float[] rectangleCoords(float x, float y, float size)
    {
        // Square of half-side size closed by repeating the first corner, 10 floats in all:
        // (100,50) with size 10 gives (90,40),(110,40),(110,60),(90,60),(90,40).
        return new float[] {
                x - size, y - size,
                x + size, y - size,
                x + size, y + size,
                x - size, y + size,
                x - size, y - size      // Polygon schliessen
        };
    }

    private void drawFeature(SurveyManager manager,
                             MapViewport viewport,
                             long mapScale,
                             Canvas canvas,
                             float x,
                             float y,
                             RenderContext slConfig,
                             Feature feature)
    {
        // The inset is the circle radius, so the default point is 2 × symbolSize across.
        float inset = symbolSize;
        Paint paint = fillPaint;

        // Above scale 25000 no symbol is loaded and every point becomes a plain circle.
        Picture picture = mapScale <= 25000 ? loadPicture(manager, strokePaint, paint, feature.getString("code")) : null;

        // No click area is registered here on this branch; slConfig is passed on to
        // StyledLayer.drawPictureWithSize.
        if (picture != null)
            drawPicture(canvas, x, y, inset, 0f, picture, viewport, feature, slConfig);
        else
        {
            // Standard-Punktsymbol
            drawPoint(canvas, x, y, inset, paint);

            // Erzeugen eines Rechteck-Polygons für den Klickbereich
            Geometry polygon = RenderUtils.toGeometry(viewport, rectangleCoords(x, y, inset), getGeometryFactory());

            slConfig.register(polygon, feature, true);
        }

        if (mapScale <= 5000)
        {
            drawLabel(canvas, x, y, inset, feature.getString("code"));

            Object value  = feature.getAttribute("hoehe");

            if (value != null)
            {
                // The "hoehe" attribute must be a Number; any other type throws ClassCastException
                // here.
                float height = ((Number) value).floatValue();
                drawHeight(canvas, x, y, inset, height);
            }
        }
    }

    private void drawPicture(Canvas canvas,
                             float mapX,
                             float mapY,
                             float inset,
                             float angle,
                             Picture picture,
                             MapViewport viewport,
                             Feature feature,
                             RenderContext slConfig)
    {
        StyledLayer.drawPictureWithSize(canvas, mapX, mapY, inset, angle, picture, symBounds, symbolFrame, matrix, viewport, feature, slConfig, getGeometryFactory());
    }

    //--------------------------------------------------------------------------------
    // Hilfsmethoden
    //--------------------------------------------------------------------------------

    protected static Coordinate[] toCoordinates(List<GeometryRecord> records)
    {
        if (records == null)
            return null;

        // One coordinate per record, taken from the first coordinate of its geometry; a null list
        // gives null.
        Coordinate coords[] = new Coordinate[records.size()];
        int i = 0;

        for (GeometryRecord record: records)
            coords[i++] = record.getGeometry().getCoordinate();

        return coords;
    }

    protected static Float averageValue(List<GeometryRecord> vertices)
    {
        if (vertices != null && vertices.size() != 0)
        {
            // Weights 2, 3 and 4 give 9 / 3 = 3. A single null weight makes the result null, and
            // so does a null or empty list.
            Float sum = 0.0f;
            int count = vertices.size();

            for (GeometryRecord vertex: vertices)
            {
                Float wert = vertex.getWeight();

                if (wert == null)
                    return null;

                sum += wert;
            }
            return sum / count;
        }
        return null;
    }

    protected static String commonCode(List<GeometryRecord> list)
    {
        if (list == null || list.size() == 0)
            return null;

        String commonCode = null;

        // Records without a title are skipped: ["A", null, "A"] gives "A", ["A", "B"] gives null,
        // and all-null titles give null.
        for (GeometryRecord record: list)
        {
            String code = record.getTitle();

            if (code != null)
            {
                if (commonCode == null)
                    commonCode = code;
                else if (!code.equals(commonCode))
                    return null;
            }
        }

        return commonCode;
    }

    protected static Geometry createPolygon2(LinearRing ring)
    {
        if (ring == null)
            return null;

        try
        {
            // The ring becomes the shell with no holes; any construction error is logged and
            // turned into null.
            return getGeometryFactory().createPolygon(ring, null);
        }
        catch (Exception ex)
        {
            Logger.error("could not create survey polygon: "+ex.getMessage());
            return null;
        }
    }

    protected void drawPoint(Canvas canvas, float x, float y, float size, Paint paint)
    {
        // Size is used as the radius.
        canvas.drawCircle(x, y, size, paint);
    }

    protected void drawPolyline(Canvas canvas, float coords[], Paint paint, String label)
    {
        Path polyline = new Path();
        polyline.moveTo(coords[0], coords[1]);

        // Stopping at length-1 ignores a trailing odd value. The path is not closed, so the shape
        // stays open unless the last pair repeats the first.
        for (int i=2; i < coords.length-1; i += 2)
            polyline.lineTo(coords[i], coords[i+1]);

        canvas.drawPath(polyline, paint);

        if (label != null)
            drawLabel(canvas, coords[0], coords[1], symbolSize, label);
    }

    protected void drawGeometryPath(PathConverter converter, Canvas canvas, Paint paint, Geometry record)
    {
       Path path = converter.toPath(record);

       // Null or empty paths, for example from parts the converter cannot map, draw nothing.
       if (path != null && !path.isEmpty())
           canvas.drawPath(path, paint);
    }

    protected void drawFill(Canvas canvas, PathConverter converter, Geometry record)
    {
        int alpha = fillPaint.getAlpha();       // bisherige Transparenz?

        // 0x30 out of 0xFF is about 19% opacity. The old alpha is restored so points and
        // highlights drawn later with fillPaint stay opaque.
        fillPaint.setAlpha(0x30);
        drawGeometryPath(converter, canvas, fillPaint, record);
        fillPaint.setAlpha(alpha);
    }
}
