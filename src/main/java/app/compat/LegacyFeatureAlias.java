package app.compat;

import app.render.BaseLayerRenderer;

/**
 * Veraltete Aliasklasse ohne eigene Funktionalität.
 */
@Deprecated
public class LegacyFeatureAlias extends BaseLayerRenderer {}
