/*
 * Animator base that holds three pixel distances from the Material side-container back-progress
 * dimensions: a shrink and a grow scale-x distance, and a scale-y distance. All three are resolved
 * once when constructed.
 */
package animation;

import android.content.res.Resources;
import android.view.View;

import com.google.android.material.R;

public class SlideAnimator extends BaseAnimator<View> {
    private final float endOffset;
    private final float startOffset;
    private final float travelDistance;

    public SlideAnimator(View view) {
        super(view);
        Resources res = view.getResources();
        this.startOffset = res.getDimension(R.dimen.m3_back_progress_side_container_max_scale_x_distance_shrink);
        this.endOffset = res.getDimension(R.dimen.m3_back_progress_side_container_max_scale_x_distance_grow);
        this.travelDistance = res.getDimension(R.dimen.m3_back_progress_side_container_max_scale_y_distance);
    }
}
