/*
 * Holds an Android ColorFilter. Its companion builds Compose color filters from a packed color and
 * a blend mode by delegating to ColorCalls.
 */
package app.color;

import android.graphics.ColorFilter;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class ColorFilterHolder {
    public static final Companion Companion = new Companion(null);

    private final ColorFilter colorFilter;

    public static final class Companion {
        public final androidx.compose.ui.graphics.ColorFilter create(long color, int blendMode) {
            return ColorCalls.blendModeColorFilter(color, blendMode);
        }

        /**
         * When bit 2 of mask is set, the given blendMode is ignored and ColorCalls.srcIn() is used
         * instead; so mask 2 always filters with that mode.
         */
        public static androidx.compose.ui.graphics.ColorFilter create(Companion companion, long color, int blendMode, int mask, Object obj) {
            if ((mask & 2) != 0) {
                blendMode = ColorCalls.srcIn();
            }
            return companion.create(color, blendMode);
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public ColorFilterHolder(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
    }

    public final ColorFilter getColorFilter() {
        return this.colorFilter;
    }
}
