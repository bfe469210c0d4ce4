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
        // Area position 0 uses layout position 3; any other value uses 4.
        symbolLayout.setPosition(getSymbolStyle().getIntAreaPos() == 0 ? 3 : 4);

        symbolLayout.setWidthText(vp, getSymbolStyle().getStrAreaWidth());
        symbolLayout.setHeightText(vp, getSymbolStyle().isBolAreaRatio(), getSymbolStyle().getStrAreaHeight());
        symbolLayout.setAngle(getSymbolStyle().getStrAreaOri());
        symbolLayout.setShiftInOri(getSymbolStyle().isBolAreaShiftInOri());
        symbolLayout.setShiftLeft(vp, getSymbolStyle().getStrAreaShiftLeft());
        symbolLayout.setShiftTop(vp, getSymbolStyle().getStrAreaShiftTop());
        symbolLayout.setSymbol(getSymbolStyle().getStrAreaSymbol());
    }
}
