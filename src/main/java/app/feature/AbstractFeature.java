/*
 * Base implementation of the Feature interface that holds an ID and a FeatureSchema and leaves
 * value storage to subclasses through getAttribute(int) and setAttribute(int, Object). Name-based
 * accessors resolve the name with the schema's indexOf and then delegate to the index-based
 * methods, so an unknown name throws IllegalArgumentException. copyFeature, and cloneFeature and
 * clone through it, builds a MutableFeature that shares the same schema instance and clones
 * geometry only on request.
 */
package app.feature;

import de.garverex.android.feature.Feature;

import java.io.Serializable;

import org.locationtech.jts.geom.Geometry;

/**
 * Abstrakte Klasse, die gemeinsame Funktionalität für konkrete Implementationen
 * von {@link Feature} bereit stellt. Enthält keine Attribut-Werte.
 *
 */
@SuppressWarnings("serial")
abstract public class AbstractFeature implements Feature, Serializable {

    /**
     * Walks the schema by index: an attribute whose declared type is a JTS Geometry is filled from
     * getGeometry(), and cloned only when deep is true. Every other value is copied by reference,
     * so even a deep copy shares mutable attribute objects with the source.
     */
    static public MutableFeature copyFeature(Feature feature, boolean deep) {
        MutableFeature copy = new MutableFeature(feature.getID(), feature.getFeatureType());
        for (int i = 0; i < feature.getFeatureType().getAttributeCount(); i++) {
            if (Geometry.class.isAssignableFrom(feature.getFeatureType().getType(i))) {
                final Geometry g = feature.getGeometry();
                Geometry newGeom = null;
                if (g != null) {
                    newGeom = (deep ? (Geometry) g.clone() : g);
                }
                copy.setAttribute(i, newGeom);
            } else {
                copy.setAttribute(i, feature.getAttribute(i));
            }
        }
        return copy;
    }

    private String featureId;
    private FeatureSchema schema;

    /**
     * Konstruiert das Feature mit Angabe von ID und Feature-Schema
     */
    public AbstractFeature(String featureId, FeatureSchema schema) {
        this.featureId = featureId;
        this.schema = schema;
    }

    @Override
    public Feature cloneFeature(boolean deep) {
        return copyFeature(this, deep);
    }

    /**
     * Erzeugt eine Kopie des Features mit geklonter Geometrie.
     *
     * @see #cloneFeature(boolean)
     */
    @Override
    public Object clone() {
        return cloneFeature(true);
    }

    /**
     * Orders by ID first, so IDs "a.1" and "a.2" give a negative result without looking at
     * attributes. Only for equal IDs are the string forms of the schema attributes compared in
     * schema order, stopping at the first difference.
     */
    public int compareTo(Feature feature) {
        if (this == feature) {
            return 0;
        }
        int comparison = 0;
        if (!getID().equals(feature.getID())) {
            comparison = getID().compareTo(feature.getID());
        } else {
            // Vergleiche alle Attribute
            for (String name : schema.getNames()) {
                comparison = getString(name).compareTo(feature.getString(name));
                if (comparison != 0) {
                    break;
                }
            }
        }
        return comparison;
    }

    @Override
    public FeatureSchema getFeatureType() {
        return schema;
    }

    /**
     * A null value yields 0. A non-Number value throws ClassCastException, and intValue truncates
     * fractions, so 2.9 becomes 2.
     */
    public int getIntAttribute(int index) {
        Object obj = this.getAttribute(index);
        if (obj == null) {
            return 0;
        }
        return ((Number)obj).intValue();
    }

    @Override
    public Object getAttribute(String name) {
        return this.getAttribute(schema.indexOf(name));
    }

    @Override
    public Geometry getGeometry() {
        // A geometry index of -1 means the schema declares no geometry attribute.
        if (schema.getGeometryIndex() >= 0) {
            return (Geometry) this.getAttribute(schema.getGeometryIndex());
        } else {
            return null;
        }
    }

    @Override
    public String getID() {
        return featureId;
    }

    @Override
    public String getString(String attributeName) {
        return getStringAttribute(schema.indexOf(attributeName));
    }

    public String getStringAttribute(int index) {
        Object obj = this.getAttribute(index);
        // Null values map to an empty string, never to null.
        return (obj != null) ?
                obj.toString() : "";
    }

    @Override
    public void setGeometry(Geometry g) {
        this.setAttribute(schema.getGeometryIndex(), g);
    }

    @Override
    public void setAttribute(String attributeName, Object newAttribute) {
        this.setAttribute(schema.indexOf(attributeName), newAttribute);
    }

    /**
     * Returns the schema index of the named attribute.
     */
    @Override
    public int getAttributeIndex(String attributeName) {
        return schema.indexOf(attributeName);
    }

}
