package app.ui.effect;

/**
 * Fallback effect whose label comes from defaultLabel().
 */
public final class DefaultFilter extends AbstractFilter {
    @Override
    public String getLabel() {
        return defaultLabel();
    }
}
