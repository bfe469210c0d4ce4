/*
 * Configures symbol placement for line features, with start and end variants that set their own
 * position, size, angle and symbol before calling the plain line setup. The plain setup is only a
 * fallback: when a symbol is already present it keeps the values set so far.
 */
package app.render2;

import android.content.Context;

import app.render.MapViewport;

import de.garverex.android.feature.Feature;
import de.garverex.android.feature.bsh.FeatBshCache;
import de.garverex.riwajump.model.style.BasicStyleModel;
import org.apache.http.util.TextUtils;

import java.util.List;

public class LineLayer extends StyledLayer {

    public LineLayer(Context ctx, String layerName, Integer index, BasicStyleModel style, List<Feature> features, FeatBshCache evaluator) {
        super(ctx, layerName, index, style, features, evaluator);
    }

    @Override
    public void applyStyle(MapViewport vp) {

        // TextUtils.isEmpty is true for null or empty text, so only an empty symbol lets the plain
        // line settings apply.
        if (!TextUtils.isEmpty(renderState.getSymbol())) {
            return;
        }

        renderState.setPosition(0);

        renderState.setWidthText(vp, getSymbolStyle().getStrLineWidth());
        renderState.setHeightText(vp, getSymbolStyle().isBolLineRatio(), getSymbolStyle().getStrLineHeight());

        renderState.setSymbol(getSymbolStyle().getStrLineSymbol());
    }

    public static class LineStartLayer extends LineLayer {

        public LineStartLayer(Context ctx, String layerName, Integer index, BasicStyleModel style, List<Feature> features, FeatBshCache evaluator) {
            super(ctx, layerName, index, style, features, evaluator);
        }

        @Override
        public void applyStyle(MapViewport vp) {
            // Position 1 marks the line start; the end variant uses 2 and the plain line uses 0.
            renderState.setPosition(1);

            renderState.setWidthText(vp, getSymbolStyle().getStrStartWidth());
            renderState.setHeightText(vp, getSymbolStyle().isBolStartRatio(), getSymbolStyle().getStrStartHeight());
            renderState.setAngle(getSymbolStyle().getStrStartOri());

            renderState.setSymbol(getSymbolStyle().getStrStartSymbol());

            // When the start symbol is non-empty this call returns at once. When it is empty,
            // position, width, height and symbol switch to the plain line values, but the start
            // angle remains.
            super.applyStyle(vp);
        }
    }

    public static class LineEndLayer extends LineLayer {

        public LineEndLayer(Context ctx, String layerName, Integer index, BasicStyleModel style, List<Feature> features, FeatBshCache evaluator) {
            super(ctx, layerName, index, style, features, evaluator);
        }

        @Override
        public void applyStyle(MapViewport vp) {
            renderState.setPosition(2);

            renderState.setWidthText(vp, getSymbolStyle().getStrEndWidth());
            renderState.setHeightText(vp, getSymbolStyle().isBolEndRatio(), getSymbolStyle().getStrEndHeight());
            renderState.setAngle(getSymbolStyle().getStrEndOri());

            renderState.setSymbol(getSymbolStyle().getStrEndSymbol());

            // Same fallback as the start variant: an empty end symbol falls back to the plain line
            // settings and keeps the end angle.
            super.applyStyle(vp);
        }
    }
}
