package animation;

import android.content.res.Resources;
import android.view.View;

import resources.Dimens;

public class SlideAnimator extends BaseAnimator<View> {
    private final float endOffset;
    private final float startOffset;
    private final float travelDistance;

    public SlideAnimator(View view) {
        super(view);
        Resources res = view.getResources();
        // All three dimensions are read once, in pixels. Later changes to display metrics are not
        // picked up.
        this.startOffset = res.getDimension(Dimens.START_OFFSET);
        this.endOffset = res.getDimension(Dimens.END_OFFSET);
        this.travelDistance = res.getDimension(Dimens.TRAVEL_DISTANCE);
    }
}
