/*
 * Animator base with two extra distances, read in pixels from the Material bottom-container
 * back-progress dimensions when constructed, so each instance does the resource lookups once.
 */
package animation;

import android.content.res.Resources;
import android.view.View;

import com.google.android.material.R;

public class DimenAnimator extends BaseAnimator<View> {
    private final float offsetX;
    private final float offsetY;

    public DimenAnimator(View view) {
        super(view);
        Resources res = view.getResources();
        this.offsetX = res.getDimension(R.dimen.m3_back_progress_bottom_container_max_scale_x_distance);
        this.offsetY = res.getDimension(R.dimen.m3_back_progress_bottom_container_max_scale_y_distance);
    }
}
