package app.render;

/**
 * Base of the deprecated renderer alias {@code app.compat.LegacyFeatureAlias}; declares nothing.
 */
public class BaseLayerRenderer {
}
