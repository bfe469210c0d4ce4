/*
 * Sets up the shared label helper for areas before drawing. An area position of 0 picks shape mode
 * 3 and any other value picks 4. The style's area alignment text sets the anchor, and only
 * polygonal geometries are labelled.
 */
package app.render2;

import android.content.Context;

import de.garverex.android.feature.Feature;
import de.garverex.android.feature.bsh.FeatBshCache;
import de.garverex.riwajump.model.style.BasicStyleModel;

import java.util.List;

/**
 * Labels of area features: at the interior point (position 0) or the first coordinate of each polygon.
 */
public class AreaLayer2 extends AbstractTextRenderer {

    public AreaLayer2(Context ctx, BasicStyleModel style, String layerName, List<Feature> features, FeatBshCache evaluator) {
        super(ctx, style, layerName, features, evaluator);
    }

    @Override
    public void prepare() {
        helper.setShapeMode(getTextStyle().getIntPosArea() == 0 ? 3 : 4);
        helper.setAlignment(getTextStyle().getAlignArea());
        helper.setGeometryFilter(TextPaintHelper.FILTER_AREAS);
    }
}
