package app.ui.effect;

import app.ui.AttrIds;

import android.content.res.TypedArray;

public class EffectLoader {

    private Filter2 effect = null;

    /**
     * Any failure loading the named class, including a missing attribute, falls back to
     * DefaultFilter.
     */
    public EffectLoader(final TypedArray typedArray) {
        String className = typedArray.getString(AttrIds.EFFECT_CLASS);
        try {
            Class<?> effectClass = Class.forName(className);
            // The class needs a public no-argument constructor and must implement Filter2.
            effect = (Filter2) effectClass.newInstance();
        } catch (Exception e) {
            effect = new DefaultFilter();
        }
    }

    public Filter2 getEffect() {
        return effect;
    }
}
