/*
 * Builds, once in the constructor, one child renderer for each symbol kind the style switches on,
 * all sharing the same features, style and cache. draw then runs the children in a fixed order:
 * area, line, line start, line end, point. Later children paint over earlier ones, so point
 * symbols end up on top of lines and areas.
 */
package app.render;

import android.content.Context;
import android.graphics.Canvas;

import de.garverex.android.feature.Feature;
import de.garverex.android.feature.bsh.FeatBshCache;
import de.garverex.riwajump.model.style.BasicStyleModel;
import de.garverex.riwajump.model.style.SymbolStyleModel;

import java.util.ArrayList;
import java.util.List;

import app.render2.AreaLayer;
import app.render2.LineLayer;
import app.render2.PointSymbolLayer;
import app.selection.RenderContext;
import app.task2.CancelToken;

/**
 * Draws the symbols of a style: area, line, line start, line end and point symbols, each when
 * the symbol style names one.
 */
public class AreaLayerRenderer implements LayerRenderer2 {

    private final List<LayerRenderer2> children = new ArrayList<>();

    public AreaLayerRenderer(Context context, String mapId, Integer key, BasicStyleModel style, List<Feature> features, FeatBshCache cache) {
        SymbolStyleModel symbols = style.getSymStyle();
        if (symbols == null) {
            // Returning early leaves children empty, so setName and draw then loop over nothing.
            return;
        }
        if (symbols.getShowAreaSymbol()) {
            children.add(new AreaLayer(context, mapId, key, style, features, cache));
        }
        if (symbols.getShowLineSymbol()) {
            children.add(new LineLayer(context, mapId, key, style, features, cache));
        }
        if (symbols.getShowStartSymbol()) {
            children.add(new LineLayer.LineStartLayer(context, mapId, key, style, features, cache));
        }
        if (symbols.getShowEndSymbol()) {
            children.add(new LineLayer.LineEndLayer(context, mapId, key, style, features, cache));
        }
        if (symbols.getShowPtSymbol()) {
            children.add(new PointSymbolLayer(context, mapId, key, style, features, cache));
        }
    }

    /** Names every symbol layer (used in its log messages). */
    public void setName(String name) {
        for (LayerRenderer2 child : children) {
            ((app.render2.StyledLayer) child).setName(name);
        }
    }

    @Override
    public void draw(MapViewport viewport, Canvas canvas, CancelToken cancel, RenderContext renderContext) {
        for (LayerRenderer2 child : children) {
            // Cancellation is checked only between children, so a child that has started drawing
            // finishes before the loop stops.
            if (cancel != null && cancel.isCancelled()) {
                return;
            }
            child.draw(viewport, canvas, cancel, renderContext);
        }
    }
}
