package app.feature;

import de.garverex.android.feature.Feature;

/**
 * Ein Iterator für mit Typ-Information annotierte Features (siehe {@link Feature}).
 *
 */
public interface FeatureIterator {
    /**
     * Liefert das Schema der von diesem FeatureIterator zurückgegebenen Feature-Objekte.
     */
    public FeatureSchema getSchema();

    /**
     * next() is only meaningful after hasNext() returned true.
     */
    boolean hasNext();
    Feature next();
    /** Schließt den Iterator. */
    void close();
}
