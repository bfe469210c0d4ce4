/*
 * Keeps one process-wide renderer for synchronised survey points. prepare queries the local survey
 * store for the viewport's envelope and replaces the cached list, draw paints that list, and reset
 * drops it so the next render queries again. The list and the ready flag are the state these three
 * calls share.
 */
package app.render;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

import de.garverex.android.feature.Feature;
import de.garverex.android.map.R;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Envelope;

import app.feature.FeatureIterator;
import app.selection.RenderContext;
import app.survey.SurveyLayerModel;
import app.survey.SurveyManager;
import app.task2.CancelToken;

/**
 * Draws the survey points that are already synchronised (they have an external id), read from
 * the local store for the visible envelope, with the symbols of their codes.
 */
public class SurveySync extends AbstractSymbolRenderer {
    private static SurveySync instance;

    private final int color = Color.rgb(0, 100, 0);
    /**
     * prepare and reset always assign a new list instead of changing the current one.
     */
    private List<Feature> points = new ArrayList<>();

    protected SurveySync(SurveyLayerModel model, Context context) {
        super(model, context);
        fillPaint.setColor(color);
        strokePaint.setColor(color);
    }

    public static synchronized SurveySync getInstance(Context context) {
        if (instance == null) {
            SurveyLayerModel model = new SurveyLayerModel();
            // The name comes from a string resource, so it follows the device language.
            model.setName(getSurveyLayerName(context));
            instance = new SurveySync(model, context);
        }
        return instance;
    }

    /**
     * Forgets the read points, so the next render reads them again.
     */
    public static synchronized void reset() {
        if (instance != null) {
            instance.points = new ArrayList<>();
            instance.ready = false;
        }
    }

    public static String getSurveyLayerName(Context context) {
        return context.getString(R.string.survey_synced_layer_name);
    }

    @Override
    public void prepare(MapViewport transform, CancelToken ctoken) {
        Envelope envelope = transform.getEnvelope();
        List<Feature> read = new ArrayList<>();
        FeatureIterator it = new SurveyManager().queryPointsInEnvelope(context, envelope);
        if (it != null) {
            try {
                while (it.hasNext()) {
                    // A cancelled query still stores the points read so far and still sets ready.
                    if (ctoken != null && ctoken.isCancelled()) {
                        break;
                    }
                    read.add(it.next());
                }
            } finally {
                // The iterator is closed even when reading throws.
                it.close();
            }
        }
        points = read;
        ready = true;
    }

    @Override
    public void draw(MapViewport transform, Canvas canvas, CancelToken ctoken, RenderContext ctx) {
        // Setting the colours again here makes every draw use this renderer's colour, whatever the
        // shared paints were last set to.
        fillPaint.setColor(color);
        strokePaint.setColor(color);
        drawFeatures(points, transform, canvas, ctoken, ctx);
    }

    @Override
    protected int getColor() {
        return color;
    }

    @Override
    protected int getAlternateColor() {
        // Returns the same colour as getColor, so both variants paint alike.
        return color;
    }
}
