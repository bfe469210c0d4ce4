package app.compat;

import app.util.AttributeRegistry;

/**
 * Veraltete Aliasklasse ohne eigene Funktionalität.
 */
@Deprecated
public class LegacyFeatureBase extends AttributeRegistry {}
