/*
 * Lists the kinds of value a dynamic style modificator can take, each tied to the Java class of
 * its argument and a flag for whether a bean shell result may stand in for it; only BEANSHELL and
 * COLOR set that flag.
 */
package de.garverex.riwajump.model.style.theme;

import de.garverex.riwajump.model.style.ColorModel;

public enum DynamicThemeModificatorArgumentType {

    BEANSHELL(String.class, true),
    COLOR(ColorModel.class, true),
    STRING(String.class),
    BOOLEAN(Boolean.class),
    INTEGER(Integer.class),
    FLOAT(Float.class),
    DOUBLE(Double.class),
    ;

    private final Class<?> argumentType;
    private final boolean canBeBeanShell;

    DynamicThemeModificatorArgumentType(Class<?> argumentType, boolean canBeBeanShell) {
        this.argumentType = argumentType;
        this.canBeBeanShell = canBeBeanShell;
    }
    
    /**
     * Leaves the bean shell flag false.
     */
    DynamicThemeModificatorArgumentType(Class<?> argumentType) {
        this.argumentType = argumentType;
        this.canBeBeanShell = false;
    }

    public boolean canBeBeanShell() {
        return canBeBeanShell;
    }

    public Class<?> getArgumentType() {
        return argumentType;
    }
    
}
