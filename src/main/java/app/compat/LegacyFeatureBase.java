package app.compat;

import app.model.ModelRegistry;

/**
 * Veraltete Aliasklasse ohne eigene Funktionalität.
 */
@Deprecated
public class LegacyFeatureBase extends ModelRegistry {}
