/*
 * Builds a list of child renderers once, at construction, from the text style's point, line and
 * area switches, then draws by passing each call through to them. Every child receives the same
 * context, style, filter, feature list and cache.
 */
package app.render;

import android.content.Context;
import android.graphics.Canvas;

import de.garverex.android.feature.Feature;
import de.garverex.android.feature.bsh.FeatBshCache;
import de.garverex.riwajump.model.style.BasicStyleModel;
import de.garverex.riwajump.model.style.TextStyleModel;

import app.render2.AreaLayer2;
import app.render2.LineLayer2;
import app.render2.PointLayer;

import app.task2.CancelToken;

import app.selection.RenderContext;

import java.util.ArrayList;
import java.util.List;

// combines the point, line and area renderers enabled by the text style
public class CompositeLayer implements LayerRenderer2 {

    /**
     * Filled only by the constructor. If the text style enables none of the three kinds, the list
     * stays empty and draw does nothing.
     */
    private List<LayerRenderer2> children = new ArrayList<>();

    public CompositeLayer(Context context, BasicStyleModel style, String filter, List<Feature> features, FeatBshCache cache) {
        TextStyleModel textPainter = style.getTextStyle();
        if(textPainter.isBolShowPoint()) {
            children.add(new PointLayer(context, style, filter, features, cache));
        }
        if(textPainter.isBolShowLine()) {
            children.add(new LineLayer2(context, style, filter, features, cache));
        }
        if(textPainter.isBolShowArea()) {
            children.add(new AreaLayer2(context, style, filter, features, cache));
        }
    }

    @Override
    public void draw(MapViewport viewport, Canvas canvas, CancelToken cancelTask, RenderContext renderContext) {
        // Children draw in the order they were added: points first, then lines, then areas. Later
        // children paint over earlier ones on the shared canvas.
        for(LayerRenderer2 r : children) {
            r.draw(viewport, canvas, cancelTask, renderContext);
        }
    }
}
