package app.feature;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.util.Assert;

/**
 * Beschreibt das Schema (oder die "Feature-Type") eines Features:
 * die Namen und die Klassen aller Attribute und den Index des Geometrie-Feldes
 * (sofern vorhanden). Das Schema-Objekt stellt Schreib-Methoden bereit,
 * um das Schema nach der Erzeugung um Attribute zu erweitern.
 */
@SuppressWarnings("serial")
public class FeatureSchema implements Cloneable, Serializable {
    /**
     * Name-to-index map; adding a duplicate name overwrites the index while names and types still
     * grow, so indexOf finds the last one.
     */
    private HashMap<String,Integer> indexByName = new HashMap<>();  //Name --> Integer
    private int geometryIndex = -1;
    private int attributeCount = 0;
    private ArrayList<String> names = new ArrayList<>();             //Integer -> Name
    private ArrayList<Class<?>> types = new ArrayList<>();           //Integer -> Class
    private ArrayList<Boolean> flags = new ArrayList<>();            //Integer -> boolean
    private String schemaName = null;

    public FeatureSchema() {}

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    /**
     * Appends at the next index; a null type becomes Object. Only the first geometry-typed
     * attribute becomes the geometry index.
     */
    public void addAttribute(String name, Class<?> type) {
        if (type == null) {
            type = Object.class;
        }
        
        // auch com.vividsolutions-Geometrien als Geometrie-Feld erkennen
        boolean isGeom = Geometry.class.isAssignableFrom(type) ||
        		com.vividsolutions.jts.geom.Geometry.class.isAssignableFrom(type);
            
        if (isGeom && geometryIndex == -1) {
            geometryIndex = attributeCount;
        }
        names.add(name);
        indexByName.put(name, attributeCount);
        types.add(type);
        flags.add(Boolean.FALSE);
        attributeCount++;
    }

    /**
     * Prüft, ob das übergebene Schema deckungsgleich in Bezug auf Anzahl, Namen und
     * Typ der Attribute ist. Mit checkNames wird zusätzlich die Reihenfolge der Namen geprüft.
     */
    public boolean matches(Object other, boolean checkNames) {
        if (other instanceof FeatureSchema == false) {
            return false;
        }
        FeatureSchema otherSchema = (FeatureSchema) other;
        // Only lengths and name membership are checked; duplicate names can make differing schemas
        // match.
        if (names.size() != otherSchema.names.size()) {
            return false;
        }
        for (int i = 0; i < names.size(); i++) {
            // Namenskonformität sicherstellen
            final String name = names.get(i);
            if (!otherSchema.names.contains(name)) {
                return false;
            }
            // Ordnung ist ggf. nicht notwendig
            if (checkNames && !otherSchema.names.get(i).equals(name)) {
                return false;
            }
            // Datentyp sicherstellen
            if (!this.getTypeByName(name).equals(otherSchema.getTypeByName(name))) {
                return false;
            }
        }
        return true;
    }

    /** Erzeugt eine Kopie des FeatureSchemas
     * @see Object#clone()
     */
    @Override
    public Object clone() {
        // Rebuilt through addAttribute, so indices, geometry index and flags match; the schema
        // name is not copied.
        try {
            FeatureSchema newSchema = new FeatureSchema();
            for (int i = 0; i < attributeCount; i++) {
                Class<?> type = types.get(i);
                newSchema.addAttribute(names.get(i), type);
                newSchema.setFlagged(i, this.isFlagged(i));
            }
            return newSchema;
        } catch (Exception ex) {
            Assert.shouldNeverReachHere();
            return null;
        }
    }

    public Class<?> getType(int i) {
        return types.get(i);
    }

    /**
     * Order-insensitive equality; hashCode depends only on the attribute count, so equal
     * schemas hash alike.
     */
    @Override
    public boolean equals(Object other) {
        return matches(other, false);
    }

    @Override
    public int hashCode() {
        return attributeCount;
    }

    public Class<?> getTypeByName(String name) {
        return getType(indexOf(name));
    }

    public int getAttributeCount() {
        return attributeCount;
    }

    /**
     * Throws instead of returning -1 for an unknown name.
     */
    public int indexOf(final String name) {
        Integer index = (Integer) indexByName.get(name);
        if (index == null) {
            throw new IllegalArgumentException("Unrecognized attribute name: " + name);
        }
        return index.intValue();
    }

    public String getName(int i) {
        return names.get(i);
    }

    /**
     * Returns the live internal list; changes made by callers bypass the index map.
     */
    public List<String> getNames() {
        return names;
    }

    public int getGeometryIndex() {
        return geometryIndex;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public boolean hasAttribute(String name) {
        return indexByName.get(name) != null;
    }

    public boolean isFlagged(int i) {
        return flags.get(i).booleanValue();
    }

    public void setFlagged(int i, boolean newVal) {
        flags.set(i, newVal);
    }
}
