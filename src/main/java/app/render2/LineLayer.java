package app.render2;

import android.content.Context;

import app.render.MapViewport;

import de.garverex.android.feature.Feature;
import de.garverex.android.feature.bsh.FeatBshCache;
import de.garverex.riwajump.model.style.BasicStyleModel;
import org.apache.http.util.TextUtils;

import java.util.List;

public class LineLayer extends StyledLayer {

    LineLayer(Context ctx, String layerName, Integer index, BasicStyleModel style, List<Feature> features, FeatBshCache evaluator) {
        super(ctx, layerName, index, style, features, evaluator);
    }

    @Override
    public void applyStyle(MapViewport vp) {

        // This returns early once a symbol is set, so a start or end layer that already chose its
        // symbol keeps its settings.
        if (!TextUtils.isEmpty(symbolLayout.getSymbol())) {
            return;
        }

        symbolLayout.setPosition(0);

        symbolLayout.setWidthText(vp, getSymbolStyle().getStrLineWidth());
        symbolLayout.setHeightText(vp, getSymbolStyle().isBolLineRatio(), getSymbolStyle().getStrLineHeight());

        symbolLayout.setSymbol(getSymbolStyle().getStrLineSymbol());
    }

    public static class LineStartLayer extends LineLayer {

        public LineStartLayer(Context ctx, String layerName, Integer index, BasicStyleModel style, List<Feature> features, FeatBshCache evaluator) {
            super(ctx, layerName, index, style, features, evaluator);
        }

        @Override
        public void applyStyle(MapViewport vp) {
            // The start settings are set first, and the base applyStyle then returns early because
            // a symbol is present. If the start symbol is empty, the base class replaces these
            // settings with the plain line settings.
            symbolLayout.setPosition(1);

            symbolLayout.setWidthText(vp, getSymbolStyle().getStrStartWidth());
            symbolLayout.setHeightText(vp, getSymbolStyle().isBolStartRatio(), getSymbolStyle().getStrStartHeight());
            symbolLayout.setAngle(getSymbolStyle().getStrStartOri());

            symbolLayout.setSymbol(getSymbolStyle().getStrStartSymbol());

            super.applyStyle(vp);
        }
    }

    public static class LineEndLayer extends LineLayer {

        public LineEndLayer(Context ctx, String layerName, Integer index, BasicStyleModel style, List<Feature> features, FeatBshCache evaluator) {
            super(ctx, layerName, index, style, features, evaluator);
        }

        @Override
        public void applyStyle(MapViewport vp) {
            // This works like LineStartLayer but uses position 2 and the end settings.
            symbolLayout.setPosition(2);

            symbolLayout.setWidthText(vp, getSymbolStyle().getStrEndWidth());
            symbolLayout.setHeightText(vp, getSymbolStyle().isBolEndRatio(), getSymbolStyle().getStrEndHeight());
            symbolLayout.setAngle(getSymbolStyle().getStrEndOri());

            symbolLayout.setSymbol(getSymbolStyle().getStrEndSymbol());

            super.applyStyle(vp);
        }
    }
}
