/*
 * Base for view animators: it keeps the target view and, once at construction, resolves an easing
 * interpolator and three durations from the view's theme. Each value falls back to a built-in
 * default when the theme does not set the attribute.
 */
package animation;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.View;

import androidx.core.view.animation.PathInterpolatorCompat;

import com.google.android.material.R;
import com.google.android.material.motion.MotionUtils;

public abstract class BaseAnimator<V extends View> {
    private final TimeInterpolator interpolator;
    protected final int longDuration;
    protected final int mediumDuration;
    protected final int shortDuration;
    protected final V view;

    public BaseAnimator(V view) {
        this.view = view;
        Context context = view.getContext();
        this.interpolator = MotionUtils.resolveThemeInterpolator(context, R.attr.motionEasingStandardDecelerateInterpolator, PathInterpolatorCompat.create(0.0f, 0.0f, 0.0f, 1.0f));
        // longDuration takes motionDurationMedium2 with a 300 ms fallback; the next two read the
        // short tokens, falling back to 150 and 100 ms.
        this.longDuration = MotionUtils.resolveThemeDuration(context, R.attr.motionDurationMedium2, 300);
        this.mediumDuration = MotionUtils.resolveThemeDuration(context, R.attr.motionDurationShort3, 150);
        this.shortDuration = MotionUtils.resolveThemeDuration(context, R.attr.motionDurationShort2, 100);
    }
}
