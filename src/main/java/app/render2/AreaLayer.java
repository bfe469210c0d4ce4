/*
 * Configures symbol placement for area features, copying the area settings of the symbol style
 * into the inherited renderState.
 */
package app.render2;

import android.content.Context;

import app.render.MapViewport;

import de.garverex.android.feature.Feature;
import de.garverex.android.feature.bsh.FeatBshCache;
import de.garverex.riwajump.model.style.BasicStyleModel;

import java.util.List;

public class AreaLayer extends StyledLayer {

    public AreaLayer(Context ctx, String layerName, Integer index, BasicStyleModel style, List<Feature> features, FeatBshCache evaluator) {
        super(ctx, layerName, index, style, features, evaluator);
    }

    @Override
    public void applyStyle(MapViewport vp) {
        // An area position setting of 0 maps to position 3; every other value maps to 4.
        renderState.setPosition(getSymbolStyle().getIntAreaPos() == 0 ? 3 : 4);

        renderState.setWidthText(vp, getSymbolStyle().getStrAreaWidth());
        renderState.setHeightText(vp, getSymbolStyle().isBolAreaRatio(), getSymbolStyle().getStrAreaHeight());
        renderState.setAngle(getSymbolStyle().getStrAreaOri());
        renderState.setShiftInOri(getSymbolStyle().isBolAreaShiftInOri());
        renderState.setShiftLeft(vp, getSymbolStyle().getStrAreaShiftLeft());
        renderState.setShiftTop(vp, getSymbolStyle().getStrAreaShiftTop());
        renderState.setSymbol(getSymbolStyle().getStrAreaSymbol());
    }
}
