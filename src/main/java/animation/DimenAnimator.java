package animation;

import android.content.res.Resources;
import android.view.View;

import resources.Dimens;

public class DimenAnimator extends BaseAnimator<View> {
    private final float offsetX;
    private final float offsetY;

    public DimenAnimator(View view) {
        super(view);
        Resources res = view.getResources();
        // Read once at construction. getDimension returns pixels scaled by the display metrics
        // current at that time.
        this.offsetX = res.getDimension(Dimens.OFFSET_X);
        this.offsetY = res.getDimension(Dimens.OFFSET_Y);
    }
}
