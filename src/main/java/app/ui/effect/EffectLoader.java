/*
 * Builds a camera filter from the class name stored in a styled attribute and falls back to
 * DefaultFilter when that fails.
 */
package app.ui.effect;

import com.otaliastudios.cameraview.R;
import com.otaliastudios.cameraview.filter.Filter;

import android.content.res.TypedArray;

public class EffectLoader {

    private Filter effect = null;

    public EffectLoader(final TypedArray typedArray) {
        String className = typedArray.getString(R.styleable.CameraView_cameraFilter);
        try {
            Class<?> effectClass = Class.forName(className);
            // The class needs a public no-argument constructor and must implement Filter.
            effect = (Filter) effectClass.newInstance();
        } catch (Exception e) {
            // Reached when the name is null, the class is unknown or not a Filter, or construction
            // fails.
            effect = new DefaultFilter();
        }
    }

    public Filter getEffect() {
        return effect;
    }
}
