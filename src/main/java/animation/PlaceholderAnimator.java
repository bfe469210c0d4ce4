/*
 * Adds nothing to the base animator; the protected constructor limits creation to this package and
 * subclasses.
 */
package animation;

import android.view.View;

public class PlaceholderAnimator extends BaseAnimator<View> {
    protected PlaceholderAnimator(View view) {
        super(view);
    }
}
