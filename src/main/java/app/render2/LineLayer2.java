/*
 * Sets up the shared label helper for lines before drawing. A line position of 0 picks shape mode
 * 1 and any other value picks 2. The style's line alignment text sets the anchor, and only lineal
 * geometries are labelled.
 */
package app.render2;

import android.content.Context;

import de.garverex.android.feature.Feature;
import de.garverex.android.feature.bsh.FeatBshCache;
import de.garverex.riwajump.model.style.BasicStyleModel;

import java.util.List;

/**
 * Labels of line features: in the middle of the longest segment (position 0) or of every segment.
 */
public class LineLayer2 extends AbstractTextRenderer {

    public LineLayer2(Context ctx, BasicStyleModel style, String layerName, List<Feature> features, FeatBshCache evaluator) {
        super(ctx, style, layerName, features, evaluator);
    }

    @Override
    public void prepare() {
        helper.setShapeMode(getTextStyle().getIntPosLine() == 0 ? 1 : 2);
        helper.setAlignment(getTextStyle().getAlignLine());
        helper.setGeometryFilter(TextPaintHelper.FILTER_LINES);
    }
}
