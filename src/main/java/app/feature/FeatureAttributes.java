package app.feature;

import de.garverex.android.feature.Feature;

/**
 * Enthält Helper-Methoden, um auf Feature-Attribute auf flexible Weise zuzugreifen.
 *
 */
public class FeatureAttributes {

    /**
     * Liefert den Wert eines Feature-Attributs, auch wenn das Attribut in Upper- oder
     * Lowercase übergeben wird.
     *
     * @param feature Source Feature
     * @param attributeName Name des zu liefernden Attributs.
     * @return der Wert des Attributs
     */
    public static Object getAttributeCaseInsensitive(final Feature feature, final String attributeName) {
        // Tries the name as given, then all lower case, then all upper case; mixed-case variants
        // are not found.
        if (feature.getFeatureType().hasAttribute(attributeName)) {
            return feature.getAttribute(attributeName);
        }
        String input = attributeName.toLowerCase();
        if (feature.getFeatureType().hasAttribute(input)) {
            return feature.getAttribute(input);
        }
        input = attributeName.toUpperCase();
        if (feature.getFeatureType().hasAttribute(input)) {
            return feature.getAttribute(input);
        }
        // Throws when no variant exists, so callers that expect a default must check
        // hasAttributeCaseInsensitive first.
        throw new IllegalArgumentException("Unknown feature attribute " + attributeName + ".");
    }

    /**
     * Liefert den Typ eines Feature-Attributs, auch wenn das Attribut in Upper- oder
     * Lowercase übergeben wird.
     *
     * @param featureSchema Source Feature-Type
     * @param attributeName Name des zu liefernden Attributs.
     * @return der Typ des Attributs
     */
    public static Class<?> getAttributeType(final FeatureSchema featureSchema, final String attributeName) {
        if (featureSchema.hasAttribute(attributeName)) {
            return featureSchema.getTypeByName(attributeName);
        }
        String input = attributeName.toLowerCase();
        if (featureSchema.hasAttribute(input)) {
            return featureSchema.getTypeByName(input);
        }
        input = attributeName.toUpperCase();
        return featureSchema.getTypeByName(input);
    }

    /**
     * Liefert den Wert des übergebenen Attributs des Features als Boolean-Wert.
     *
     * @return true, wenn der der Wert "true" (case-insensitive) ist oder
     * mindestens 1.
     */
    public static boolean getBooleanAttribute(Feature feature, String attributeName) {
        boolean result = false;
        // Any failure, including an unknown attribute, yields false.
        try {
            final Object obj = FeatureAttributes.getAttributeCaseInsensitive(
                    feature,
                    attributeName);
            if (obj == null) {
                return false;
            } else if (obj instanceof Boolean) {
                result = ((Boolean) obj);
            } else if (obj instanceof Number) {
                // Numbers are truncated first, so 0.5 is false and 1.7 is true.
                result = ((Number) obj).intValue() > 0;
            } else {
                result = obj.toString().equalsIgnoreCase(Boolean.TRUE.toString());
            }
        } catch (Exception e) {}
        return result;
    }

    /**
     * Liefert die lokale ID des übergebenen Features, also den Teil der ID-Zeichenfolge
     * hinter dem Namespace und in Lowercase.
     */
    public static String getLocalId(Feature feature) {
        // The ID is lower-cased before stripping, e.g. "Roads.ID7" becomes "id7".
        return stripNamespace(feature.getID().toLowerCase());
    }

    public static String stripNamespace(String id) {
        if (id == null) {
            return null;
        }
        // Only the first dot counts: "a.b.c" becomes "b.c"; IDs without a dot are returned
        // unchanged.
        int pos = id.indexOf(".");
        if (pos > -1) {
            id = id.substring(pos + 1);
        }
        return id;
    }

    /**
     * Liefert die String-Repräsentation des übergebenen Attributs des uebergebenen Features.
     * <p>
     * Für null wird ein Leer-String zurückgeliefert.
     */
    public static String getStringValue(final Feature feature, final String attribute) {
        final Object obj = getAttributeCaseInsensitive(feature, attribute);
        return obj != null ? obj.toString() : "";
    }

    public static boolean hasAttributeCaseInsensitive(final Feature feature, final String attributeName) {
        return feature.getFeatureType().hasAttribute(attributeName)
                || feature.getFeatureType().hasAttribute(attributeName.toLowerCase())
                || feature.getFeatureType().hasAttribute(attributeName.toUpperCase());
    }
}
