/*
 * Copies the point-symbol settings of the symbol style into the render state before drawing:
 * width, height with its ratio flag, orientation, whether the shift turns with it, left and top
 * shift, and the symbol name. The size and shift setters get the viewport so they can convert the
 * style's lengths for the current view.
 */
package app.render2;

import android.content.Context;

import de.garverex.android.feature.Feature;
import de.garverex.android.feature.bsh.FeatBshCache;
import de.garverex.riwajump.model.style.BasicStyleModel;

import java.util.List;

import app.render.MapViewport;

/**
 * Draws the point symbol of a symbol style at every coordinate of the features (CAD layers put
 * their symbols there).
 */
public class PointSymbolLayer extends StyledLayer {

    public PointSymbolLayer(Context ctx, String layerName, Integer index, BasicStyleModel style, List<Feature> features, FeatBshCache evaluator) {
        super(ctx, layerName, index, style, features, evaluator);
    }

    @Override
    public void applyStyle(MapViewport vp) {
        renderState.setPosition(0);

        renderState.setWidthText(vp, getSymbolStyle().getStrPtWidth());
        renderState.setHeightText(vp, getSymbolStyle().isBolPtRatio(), getSymbolStyle().getStrPtHeight());
        renderState.setAngle(getSymbolStyle().getStrPtOri());
        renderState.setShiftInOri(getSymbolStyle().isBolPtShiftInOri());
        renderState.setShiftLeft(vp, getSymbolStyle().getStrPtShiftLeft());
        renderState.setShiftTop(vp, getSymbolStyle().getStrPtShiftTop());
        renderState.setSymbol(getSymbolStyle().getStrPtSymbol());
    }
}
