/*
 * Shows geonote features as a singleton map layer. prepare loads the latest notes from
 * ObrovexStore into a list once. draw then marks each note with a flag, triangle, circle or square
 * chosen from preferences or setSymbolName, and registers a click polygon for each symbol. A note
 * is coloured from its task type when the store gives one, otherwise with the layer colour, and
 * done notes get a tick. A second pass writes each note's "bezeichnung" on a pale box when labels
 * are visible. reset clears the list so that the next prepare reloads it.
 */
package app.render;

import de.garverex.android.map.R;
import app.renbenor.TextUtils2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.preference.PreferenceManager;

import app.feature.FeatureIterator;
import app.obrovex.ObrovexStore;
import de.garverex.android.feature.Feature;
import de.garverex.riwajump.model.layerable.AbstractLayerableModel;

import app.selection.RenderContext;
import app.selection.RenderUtils;
import logging.Logger;
import app.task2.CancelToken;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;

public class ObrovexLayer extends BaseLayer
{
    private boolean labelsVisible = false;
    private boolean isTriangle = false;
    private boolean isCircle = false;
    private boolean isSquare = false;
    private boolean isFlag = false;

    private int color = Color.RED; // Farbe
    private float symbolSize; // Symbolgröße in Pixel
    private String symbolName;
    private List<Feature> geonotes;

    private Paint fillPaint = new Paint();
    private Paint labelPaint;
    private Paint labelBackgroundPaint;
    private Paint linePaint;

    /**
     * The first getInstance call creates the single layer and keeps its context and model for
     * later calls.
     */
    private static ObrovexLayer instance;
    private static final GeometryFactory geometryFactory = new GeometryFactory();
    private static float minSymbolSize = 1.0f;


    private ObrovexLayer(AbstractLayerableModel model, Context context)
    {
        super(model, context);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        color = prefs.getInt("de.garverex.obrovex.symcolor", Color.RED);

        fillPaint.setColor(color);
        fillPaint.setAlpha(0xFF);
        fillPaint.setStyle(Paint.Style.FILL);

        // Read as an int preference, default 7, then density-scaled; a scaled result of 0 falls
        // back to 10.
        symbolSize =  prefs.getInt("de.garverex.obrovex.symsize", 7);

        if ((symbolSize = ScaleUtils.densityScaled(symbolSize)) == 0)
            symbolSize = 10.0f;

        // Static and set again on every construction; it is the half-width of the flag pole, at
        // least 1 pixel.
        if ((minSymbolSize = ScaleUtils.densityScaled(1)) < 1.0f)
            minSymbolSize = 1.0f;

        labelPaint = new Paint();
        labelPaint.setColor(Color.BLACK);
        labelPaint.setAlpha(0xFF);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(ScaleUtils.densityScaled(16));

        labelBackgroundPaint = new Paint();
        labelBackgroundPaint.setARGB(0xE0, 0xFF, 0xFF, 0xE0);
        labelBackgroundPaint.setStyle(Paint.Style.FILL);

        linePaint = new Paint();
        linePaint.setColor(Color.GREEN);
        linePaint.setAlpha(0xFF);
        linePaint.setStyle(Paint.Style.STROKE);
        // Half the symbol size, fixed here; setSymbolSize later does not change the line width.
        linePaint.setStrokeWidth(symbolSize * 0.5f);

        symbolName = prefs.getString("de.garverex.obrovex.symbol", "flag");

        // An unknown name leaves all four flags false, and draw then falls back to the triangle.
        if ("flag".equals(symbolName))
            isFlag = true;
        else if ("triangle".equals(symbolName))
            isTriangle = true;
        else if ("circle".equals(symbolName))
            isCircle = true;
        else if ("square".equals(symbolName))
            isSquare = true;
    }

    /**
     * Draws with the given size and paint without registering a click area.
     */
    public static void drawTriangle(Canvas canvas, float x, float y, float symbolSize, Paint fillPaint)
    {
        float coords[] = triangleCoords(x, y, symbolSize);
        drawPolygon(canvas, coords, fillPaint);
    }

    private void drawTriangleSymbol(MapViewport viewport, Canvas canvas, float x, float y,
        RenderContext slConfig, Feature note, PathConverter pathConverter)
    {
        float coordsTriangle[] = triangleCoords(x, y, symbolSize);
        // The view outline becomes a map geometry and then a Path again, and that same geometry is
        // registered as the click area, so the drawn shape and the clickable shape match.
        Geometry geometry = RenderUtils.toGeometry(viewport, coordsTriangle, geometryFactory);
        Path path = pathConverter.toPath(geometry);

        canvas.drawPath(path, fillPaint);

        slConfig.register(geometry, note, true);
    }

    public static ObrovexLayer getInstance(Context context)
    {
        if (instance == null)
        {
            AbstractLayerableModel model = new app.obrovex.ObrovexLayer();

            model.setName(getLayerName(context));

            instance = new ObrovexLayer(model, context);
        }
        return instance;
    }

    public static String getLayerName(Context context)
    {
        return context.getString(R.string.lc_layer_geonotes);
    }

    /**
     * Clearing both fields makes the next prepare load the notes again and marks the layer as not
     * ready.
     */
    public static void reset()
    {
        ObrovexLayer layer = instance;

        if (layer != null)
        {
            layer.geonotes = null;
            layer.ready = false;
        }
    }

    private float[] squareCoords(float x, float y, float symbolSize)
    {
        // Square of half-side symbolSize around the point, closed by repeating the first corner.
        float coordsSquare[] =
        {
            x - symbolSize, y - symbolSize,
            x + symbolSize, y - symbolSize,
            x + symbolSize,y + symbolSize,
            x - symbolSize, y + symbolSize,
            x - symbolSize, y - symbolSize
        };
        return coordsSquare;
    }

    private static float[] flagCoords(float x, float y, float symbolSize)
    {
        // At (100,100) with size 10 and min 1: the pole runs from (99,100) up to (99,60), the
        // pennant tip is at (120,70), and the outline returns via (101,80) and (101,100) back to
        // (99,100).
        float coordsFlag[] =
            {
                x - minSymbolSize, y,
                x - minSymbolSize, y - symbolSize * 4,
                x + symbolSize * 2, y - symbolSize * 3,
                x + minSymbolSize, y - symbolSize * 2,
                x + minSymbolSize, y,
                x - minSymbolSize, y
            };
        return coordsFlag;
    }

    private static float[] triangleCoords(float x, float y, float symbolSize)
    {
        // A right triangle with its corner on the point: (100,100) with size 10 gives
        // (100,100),(100,60),(120,60), closed back at (100,100).
        float coordsTriangle[] =
        {
            x, y, x, y - symbolSize * 4,
            x + symbolSize*2, y - symbolSize*4,
            x, y
        };

        return coordsTriangle;
    }

    public static void drawCircle(Canvas canvas, float x, float y, float symbolSize, Paint fillPaint)
    {
        canvas.drawCircle(x, y, symbolSize, fillPaint);
    }

    private void drawCircleSymbol(MapViewport viewport,
        Canvas canvas, float x, float y, RenderContext slConfig, Feature note)
    {
        drawCircle(canvas, x, y, symbolSize, fillPaint);

        // Erzeugen eines 4-gon Polygon für den Klickbereich
        float coordsSquare[] = squareCoords(x, y, symbolSize);
        Geometry geometry = RenderUtils.toGeometry(viewport, coordsSquare, geometryFactory);
        slConfig.register(geometry, note,true);
    }

    private void drawFlagPole(ObrovexStore store, Canvas canvas, float x, float y, boolean inset, Feature note)
    {
        // Drawn only when isDoneValue holds for this note. With size 10 and no inset, shift is 13,
        // start 20 and end 5: the long stroke runs from (x-5,y-7) to (x+18,y-33) and the short one
        // from (x-11.5,y-20) to (x-5,y-7), forming a tick.
        if (store.isDoneValue(note))
        {
            float shift = symbolSize * 1.3f;
            // Circles and squares are centred on the point, so the tick sits lower for them than
            // for flags and triangles, which rise above the point.
            float start = inset ? symbolSize * 0.5f : symbolSize * 2.0f;
            float end   = inset ? symbolSize * 0.25f: symbolSize * 0.5f;

            canvas.drawLine(x - symbolSize + end, y + shift - start, x + shift + end, y - shift - start, linePaint);
            canvas.drawLine(x - symbolSize + end - shift / 2.0f, y - start, x - symbolSize + end, y + shift - start, linePaint);
        }
    }

    public static void drawFlag(Canvas canvas, float x, float y, float symbolSize, Paint fillPaint)
    {
        float coordsFlag[] = flagCoords(x, y, symbolSize);
        drawPolygon(canvas, coordsFlag, fillPaint);
    }

    private void drawFlagSymbol(MapViewport viewport, Canvas canvas,
        float x, float y, RenderContext slConfig, Feature note, PathConverter pathConverter)
    {
        float coordsFlag[] = flagCoords(x, y, symbolSize);
        Geometry geometry = RenderUtils.toGeometry(viewport, coordsFlag, geometryFactory);
        Path path = pathConverter.toPath(geometry);

        canvas.drawPath(path, fillPaint);

        slConfig.register(geometry, note, true);
    }

    private static void drawPolygon(Canvas canvas, float coords[], Paint fillPaint)
    {
        Path polygon = new Path();
        polygon.moveTo(coords[0], coords[1]);

        // Pairs are connected in order without closing the path; the coordinate helpers close
        // their shapes by repeating the first point.
        for (int i=2;i<coords.length-1;i+=2)
            polygon.lineTo(coords[i], coords[i+1]);

        canvas.drawPath(polygon, fillPaint);
    }

    public static void drawSquare(Canvas canvas, float x, float y, float symbolSize, Paint fillPaint)
    {
        canvas.drawRect(new RectF(x-symbolSize,y-symbolSize, x+symbolSize, y+symbolSize), fillPaint);
    }

    private void drawSquareSymbol(MapViewport viewport, Canvas canvas, float x, float y, RenderContext slConfig, Feature note)
    {
        drawSquare(canvas, x, y, symbolSize, fillPaint);

        // Erzeugen eines 4-gon Polygon für den Klickbereich
        float coordsSquare[] = squareCoords(x,y,symbolSize);
        Geometry geometry = RenderUtils.toGeometry(viewport, coordsSquare, geometryFactory);
        slConfig.register(geometry, note,true);
    }

    private void drawText(MapViewport viewport, Canvas canvas, float x, float y, String label, float symbolSize)
    {
        // The baseline lies symbolSize below y, and labelPaint's CENTER alignment centres the text
        // on x.
        canvas.drawText(label, x, y + symbolSize, labelPaint);
    }

    public boolean isLabelsVisible()
    {
        return labelsVisible;
    }

    public void reload()
    {
        // Acts only when notes were loaded. prepare reloads them at once, and ready is then set to
        // false after prepare had set it true.
        if (geonotes != null)
        {
            geonotes = null;

            try
            {
                prepare(null, null);
            }
            catch(Exception ex)
            {
                Logger.error("could not reload geonotes");
            }
            ready = false;
        }
    }

    public void setColor(int color)
    {
        fillPaint.setColor(color);
        this.color = color;
    }

    public void setSymbolSize(int size)
    {
        // A size of zero or less is ignored; a density-scaled result of 0 falls back to 10.
        if (size > 0 && (symbolSize = ScaleUtils.densityScaled(size)) == 0)
            symbolSize = 10.0f;
    }

    public void setSymbolName(String value)
    {
        // A null value is ignored. An unknown name is stored, but the previous shape flags stay as
        // they were.
        if (value != null)
        {
            symbolName = value;

            if ("flag".equals(symbolName))
            {
                isFlag = true;
                isTriangle = false;
                isCircle = false;
                isSquare = false;
            }
            else if ("triangle".equals(symbolName))
            {
                isFlag = false;
                isTriangle = true;
                isCircle = false;
                isSquare = false;
            }
            else if ("circle".equals(symbolName))
            {
                isFlag = false;
                isTriangle = false;
                isCircle = true;
                isSquare = false;
            }
            else if ("square".equals(symbolName))
            {
                isFlag = false;
                isTriangle = false;
                isCircle = false;
                isSquare = true;
            }
        }
    }

    public void setLabelsVisible(boolean value)
    {
        labelsVisible = value;
    }

    @Override
    public void draw(MapViewport viewport, Canvas canvas, CancelToken cancel, RenderContext slConfig)
    {
        // Nothing is drawn until prepare has filled the list.
        if (geonotes == null)
            return;

        final ObrovexStore store = new ObrovexStore();
        Boolean isDone = null;

        for (Feature note: geonotes)
        {
            if (cancel != null && cancel.isCancelled())
                return;

            final float viewCoords[] = viewport.geometryToViewCoords(note.getGeometry());

            if (viewCoords == null)
                continue;

            // Notes with a task type are coloured by the store, and all others with the layer
            // colour; fillPaint keeps the last colour set after the loop.
            if (store.hasTaskType(note))
                fillPaint.setColor(store.getColorForFeature(context, note));
            else
                fillPaint.setColor(color);

            // Taken from the first note that has view coordinates, then used for every note.
            // drawFlagPole still checks isDoneValue for each note.
            if (isDone == null)
                isDone = store.isDone(note);

            PathConverter pathConverter = new PathConverter(viewport);

            // A geometry may yield several x/y pairs, and each pair gets its own symbol and click
            // area.
            for (int i=0; i<viewCoords.length-1; i += 2)
            {
                float x = viewCoords[i];
                float y = viewCoords[i+1];

                if (isTriangle)
                    drawTriangleSymbol(viewport, canvas, x, y, slConfig, note, pathConverter);
                else if (isCircle)
                    drawCircleSymbol(viewport, canvas, x, y, slConfig, note);
                else if (isSquare)
                    drawSquareSymbol(viewport, canvas, x, y, slConfig, note);
                else if (isFlag)
                    drawFlagSymbol(viewport, canvas, x, y, slConfig, note, pathConverter);
                else
                    drawTriangleSymbol(viewport, canvas, x, y, slConfig, note, pathConverter);

                if (isDone)
                    drawFlagPole(store, canvas, x, y, isCircle || isSquare, note);
            }
        }

        Rect bounds = new Rect();   // jeweilige Bezeichnungsgröße
        // Circles and squares are centred on the point, so their label must also clear the lower
        // half of the symbol.
        boolean inline = isCircle || isSquare;      // soll direkt unter dem Symbol sein?

        float labelHeight = labelPaint.getTextSize();
        // With a text size of 32 and symbolSize 14, circle and square labels move 46 down and the
        // others 32.
        float labelShift = inline ? labelHeight+symbolSize : labelHeight;

        for (Feature note : geonotes)
        {
            if (cancel != null && cancel.isCancelled())
                return;

            String label = note.getString("bezeichnung");

            // Notes with a missing or blank label are skipped.
            if (!TextUtils2.isNotBlank(label))
                continue;         // Keine Bezeichnung vorhanden

            final float viewCoords[] = viewport.geometryToViewCoords(note.getGeometry());

            if (viewCoords == null)
                continue;

            for (int i = 0; i < viewCoords.length - 1; i += 2)
            {
                float x = viewCoords[i];
                float y = viewCoords[i + 1];

                // Checked inside the loop, so the coordinates are still converted when labels are
                // hidden.
                if (labelsVisible)
                {
                    labelPaint.getTextBounds(label, 0, label.length(), bounds);

                    // Bounding-Box gemäss Textposition verschieben
                    int yShift = bounds.top + (int)(labelShift + 0.5);
                    bounds.offsetTo((int) x + -bounds.width() / 2, (int) y + yShift);

                    canvas.drawRect(bounds, labelBackgroundPaint);
                    drawText(viewport, canvas, x, y, label, labelShift);
                }
            }
        }
    }

    @Override
    public void setSelected(boolean selected)
    {
        super.setSelected(selected);
    }

    @Override
    public void prepare(MapViewport viewport, CancelToken cancel)
    {
        try
        {
            // Loads only when no list exists. viewport and cancel are not used, so reload can pass
            // null.
            if (geonotes == null)
            {
                geonotes = new ArrayList();

                ObrovexStore store = new ObrovexStore();
                // Fetches the latest notes for the "map.0" key; a null iterator leaves the list
                // empty but non-null, so the next prepare will not retry.
                FeatureIterator it = store.getLatestObrovex(context, "map.0");

                if (it != null)
                {
                    while (it.hasNext())
                        geonotes.add(it.next());
                }
            }
        }
        finally
        {
            // ready becomes true even when loading throws; the exception still reaches the caller.
            ready = true;
        }
    }

    @Override
    public boolean isVisibleIn(MapViewport viewport)
    {
        // Visibility depends only on the model flag, whatever the viewport shows.
        return layerModel.isVisible();
    }
}
