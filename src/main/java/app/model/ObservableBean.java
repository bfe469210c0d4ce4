/*
 * Exposes an object's fields as named properties through reflection and notifies registered
 * listeners whenever setProperty writes one. Property names are looked up in the runtime class
 * first and then in its superclasses. setProperty converts the value to the field's numeric type,
 * writes it, and then notifies listeners with the converted value. The listener collection is
 * transient: the listener methods return quietly while it is null, and readResolve recreates it
 * after deserialization.
 */
package app.model;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;

public class ObservableBean implements Serializable {

    /**
     * Not serialized, so a deserialized instance starts with no listeners until readResolve
     * supplies an empty list.
     */
    private transient Collection<PropertyListener> propertyChangedListeners = new ArrayList<>();

    /**
     * Checks each class from clazz upward, so a field declared in a subclass wins over a
     * same-named field higher up. Once the search reaches a class with no superclass, that class's
     * NoSuchFieldException is rethrown to the caller.
     */
    private Field getDeclaredFieldOfSuperToo(Class clazz, String name) throws NoSuchFieldException {
        Field f;
        try {
            f = clazz.getDeclaredField(name);
            f.setAccessible(true);
        } catch (NoSuchFieldException e) {
            if (clazz.getSuperclass() == null) {
                throw e;
            } else {
                f = getDeclaredFieldOfSuperToo(clazz.getSuperclass(), name);
            }
        }
        return f;
    }

    public void addPropertyChangedListener(PropertyListener propertyChangedListener) {
        if (propertyChangedListeners == null) {
            return;
        }
        propertyChangedListeners.add(propertyChangedListener);
    }



    public void firePropertyChangedListeners(String propertyName,
                                             Object propertyValue) {
        if (propertyChangedListeners == null) {
            return;
        }
        // Iterates over a copy so a listener can add or remove listeners during notification
        // without disturbing the loop.
        for (PropertyListener o: new ArrayList<>(propertyChangedListeners)) {
            o.onPropertyChanged(propertyName, propertyValue);
        }
    }



    /**
     * Reads private fields as well, and returns primitives boxed: an int field holding 5 gives
     * Integer 5.
     */
    public Object getProperty(String propertyName) throws NoSuchFieldException, IllegalAccessException {
        Field f = getDeclaredFieldOfSuperToo(this.getClass(), propertyName);
        f.setAccessible(true);
        return f.get(this);
    }



    /**
     * Restores the transient listener collection after deserialization.
     */
    public Object readResolve() {
        propertyChangedListeners = new ArrayList<PropertyListener>();
        return this;
    }



    public boolean removePropertyChangedListener(PropertyListener propertyChangedListener) {
        if (propertyChangedListeners == null) {
            return false;
        }
        return propertyChangedListeners.remove(propertyChangedListener);
    }



    /**
     * Sets a field by name, converting strings and numbers to the field's numeric type.
     */
    public void setProperty(String propertyName,
                            Object v) throws NoSuchFieldException, IllegalAccessException {
        Field f = getDeclaredFieldOfSuperToo(this.getClass(), propertyName);
        f.setAccessible(true);
        // Each of the four blocks below applies the same rule for its numeric type. A String is
        // parsed, an empty or unparsable String becomes null, and any Number is narrowed or
        // widened. For an int field, "42" gives 42, "" and "abc" give null, and 3.7 gives 3.
        if (f.getType().equals(Integer.class) || f.getType().equals(int.class)) {
            if (!(v instanceof Number)) {
                try {
                    if (v instanceof String) {
                        if (v.toString().length() != 0) {
                            v = Integer.parseInt(v.toString());
                        } else {
                            v = null;
                        }
                    }
                } catch (NumberFormatException e) {
                    v = null;
                }
            }
            if (v instanceof Number) {
                v = ((Number)v).intValue();
            }
        }
        if (f.getType().equals(Float.class) || f.getType().equals(float.class)) {
            if (!(v instanceof Number)) {
                try {
                    if (v instanceof String) {
                        if (v.toString().length() != 0) {
                            v = Float.parseFloat(v.toString());
                        } else {
                            v = null;
                        }
                    }
                } catch (NumberFormatException e) {
                    v = null;
                }
            }
            if (v instanceof Number) {
                v = ((Number)v).floatValue();
            }
        }
        if (f.getType().equals(Double.class) || f.getType().equals(double.class)) {
            if (!(v instanceof Number)) {
                try {
                    if (v instanceof String) {
                        if (v.toString().length() != 0) {
                            v = Double.parseDouble(v.toString());
                        } else {
                            v = null;
                        }
                    }
                } catch (NumberFormatException e) {
                    v = null;
                }
            }
            if (v instanceof Number) {
                v = ((Number)v).doubleValue();
            }
        }
        if (f.getType().equals(Long.class) || f.getType().equals(long.class)) {
            if (!(v instanceof Number)) {
                try {
                    if (v instanceof String) {
                        if (v.toString().length() != 0) {
                            v = Long.parseLong(v.toString());
                        } else {
                            v = null;
                        }
                    }
                } catch (NumberFormatException e) {
                    v = null;
                }
            }
            if (v instanceof Number) {
                v = ((Number)v).longValue();
            }
        }
        // Field.set throws IllegalArgumentException when a primitive field receives null or a
        // value it cannot unbox, such as a Boolean for an int field. In that case no listener is
        // notified.
        f.set(this, v);
        // Listeners receive the converted value, for example Integer 42 rather than the string
        // "42".
        firePropertyChangedListeners(propertyName, v);
    }
}
