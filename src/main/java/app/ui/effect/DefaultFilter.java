package app.ui.effect;

import com.otaliastudios.cameraview.filter.BaseFilter;

/**
 * Fallback effect whose fragment shader is the default one.
 */
public final class DefaultFilter extends BaseFilter {
    @Override
    public String getFragmentShader() {
        return createDefaultFragmentShader();
    }
}
