package app.feature;

import de.garverex.android.feature.Feature;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Diese Klasse stellt die verallgemeinerte Funktionuaität eines Features bereit.
 * <p>
 * Enthält optional Attribut-Werte in einer Map.
 *
 *
 */
@SuppressWarnings("serial")
public class MutableFeature extends AbstractFeature implements Serializable {

    /**
     * Zusätzliche Attribut-Werte nach Namen.
     */
    private Map<String,Object> attributes;

    /**
     * One slot per schema attribute, sized at construction; attributes added to the schema later
     * have no slot here.
     */
    private Object[] values;
    // Counter fuer gecheckte Setter-Aufrufe
    private short setCount = 0;
    /**
     * Set once and never cleared by the code shown here.
     */
    private boolean dirty = false;

    /**
     * Konstruiert das Feature mit Angabe von ID und Feature-Schema
     */
    public MutableFeature(String featureId, FeatureSchema schema) {
        super(featureId, schema);
        values = new Object[schema.getAttributeCount()];
    }

    /**
     * Vergleicht dieses Feature mit einem anderen.
     * <p>
     * Die zusätzlichen Attribute werden nur verglichen, wenn der Basisvergleich Gleichheit ergibt.
     */
    @Override
    public int compareTo(Feature feature) {
        // Map attributes only break ties; the other feature's missing or null values sort before
        // present ones.
        int comparison = super.compareTo(feature);
        if (attributes == null || comparison != 0) {
            return comparison;
        }
        // primitiver Map-Vergleich für die Attribute
        for (Map.Entry<String,Object> e : attributes.entrySet()) {
            String name = e.getKey();
            Object value = e.getValue();
            Object other = feature.getAttributeValue(name);
            if (value == null) {
                comparison = (other != null ? -1 : 0);
            } else {
                // Values are compared by their toString form, so 10 sorts before 9.
                comparison = (other != null ? value.toString().compareTo(other.toString()) : 1);
            }
            if (comparison != 0) {
                break;
            }
        }
        return comparison;
    }

    /**
     * Liefert den Attribut-Wert zum übergebenen Index.
     */
    @Override
    public Object getAttribute(int index) {
        return values[index];
    }

    /**
     * Setzt den Attribut-Wert zum übergebenen Index.
     */
    @Override
    public void setAttribute(int index, Object value) {
        // Counts every call, including resets to null; a short, so it overflows after 32767 calls.
        setCount ++;
        // Assume dirty if a non-null value is overwritten
        // or more values are set than there are attributes
        if (values[index] != null || setCount > values.length) {
            dirty = true;
        }
        values[index] = value;
    }

    /**
     * Liefert den zusätzlichen Attribut-Wert zum übergebenen Namen.
     */
    @Override
    public Object getAttributeValue(String name) {
        Object value = null;
        if (attributes != null) {
            value = attributes.get(name);
        }
        return value;
    }

    /**
     * Setzt den Attribut-Wert zum übergebenen Namen.
     * <p>
     * Managed die Map-Erzeugung intern on demand.
     * <p>
     * Wird für Attribute eingesetzt, die nicht Teil des Feature-Schemas sind.
     */
    @Override
    public void putAttribute(String name, Object value) {
        // A null first value does not create the map, so the map is only allocated when something
        // non-null is stored.
        if (attributes == null) {
            if (value != null) {
                attributes = new HashMap<String, Object>();
                attributes.put(name, value);
            }
        } else {
            attributes.put(name, value);
        }
    }
    
    /**
     * Liefert eine read-only Sicht auf die interne Attribut-Map.
     */
    public Map<String,Object> getAttributeMap() {
        // Callers get a read-only view; an empty map when no extra attributes were ever stored.
        return attributes != null ?
            Collections.unmodifiableMap(attributes) : Collections.<String,Object> emptyMap();
    }

    /**
     * @param values the values to set
     */
    public void setValues(Object[] values) {
        // The array is adopted by reference, and null is accepted without marking dirty.
        Object[] oldValues = this.values;
        this.values = values;
        // check if new values array is different from the old one
        if (values != null) {
            if (oldValues.length != values.length) {
                dirty = true;
            } else {
                for (int i = 0; i < values.length; i++) {
                    // Only previously set slots count; filling an empty slot does not mark dirty,
                    // and values are compared by identity.
                    if (oldValues[i] != null) {
                        if (oldValues[i] != values[i]) {
                            dirty = true;
                        }
                    }
                }
            }
        }
    }

}
