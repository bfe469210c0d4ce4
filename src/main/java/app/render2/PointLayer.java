/*
 * Sets up the shared label helper for points before drawing. The shape mode is always 0, the
 * anchor comes from the style's point alignment text, and isHidden skips every feature that is not
 * puntal.
 */
package app.render2;

import android.content.Context;

import de.garverex.android.feature.Feature;
import de.garverex.android.feature.bsh.FeatBshCache;
import de.garverex.riwajump.model.style.BasicStyleModel;

import java.util.List;

/**
 * Labels of point features, placed at each point.
 */
public class PointLayer extends AbstractTextRenderer {

    public PointLayer(Context ctx, BasicStyleModel style, String layerName, List<Feature> features, FeatBshCache evaluator) {
        super(ctx, style, layerName, features, evaluator);
    }

    @Override
    public void prepare() {
        helper.setShapeMode(0);
        helper.setAlignment(getTextStyle().getAlignPoint());
        helper.setGeometryFilter(TextPaintHelper.FILTER_POINTS);
    }
}
