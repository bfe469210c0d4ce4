/*
 * Stores one style modificator: a property key, bean shell text and a flag for whether the result
 * is bean shell. With XStream, bsh is written as the element's text and the other fields as
 * attributes. Both setProperty and the argument-taking constructors check the key against the
 * DynamicThemeModificators registry, which throws IllegalModificatorException for unknown keys.
 * The applier and its argument type are fetched from that registry on each call rather than
 * stored.
 */
package de.garverex.riwajump.model.style.theme;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.converters.extended.ToAttributedValueConverter;

import de.garverex.riwajump.model.JumpModel;
import de.garverex.riwajump.model.style.BasicStyleModel;

import java.util.function.BiConsumer;

/**
 * This class has both model and logic functionality.
 */
@XStreamAlias("modificator")
@XStreamConverter(strings = {"bsh"}, value = ToAttributedValueConverter.class)
public class DynamicThemeModificatorModel extends JumpModel {

    @XStreamAlias("result-is-bsh")
    private boolean resultIsBeanShell = false;
    private String property;
    private String bsh;
    
    // Skips validation and leaves property null, so getApplierType and getStyleApplier throw until
    // a valid property is set.
    public DynamicThemeModificatorModel() {
    }

    public DynamicThemeModificatorModel(DynamicThemeModificatorModel other) {
        this(other.getProperty(), other.getBsh(), other.isResultBeanShell());
    }
    
    public DynamicThemeModificatorModel(String property, String bsh) {
        this(property, bsh, false);
    }
    
    // Unlike setProperty, this keeps resultIsBeanShell as given even when the property's type
    // cannot be bean shell.
    public DynamicThemeModificatorModel(String property, String bsh, boolean resultIsBeanShell) {
        DynamicThemeModificators.getInstance().ensureValidProperty(property);
        this.property = property;
        this.bsh = bsh;
        this.resultIsBeanShell = resultIsBeanShell;
    }
    
    public DynamicThemeModificatorArgumentType getApplierType() {
        return DynamicThemeModificators.getInstance().getApplierType(property);
    }

    public String getBsh() {
        return bsh;
    }

    public String getProperty() {
        return property;
    }
    
    public BiConsumer<BasicStyleModel, Object> getStyleApplier() {
        return DynamicThemeModificators.getInstance().getStyleApplier(property);
    }

    public boolean isResultBeanShell() {
        return resultIsBeanShell;
    }

    public void setBsh(String bsh) {
        this.bsh = bsh;
    }
    
    public void setProperty(String property) {
        DynamicThemeModificators.getInstance().ensureValidProperty(property);
        // Validation runs first, so an unknown key leaves the model unchanged. Moving to
        // "area.enabled" (BOOLEAN) clears the flag, while "area.color" (COLOR) keeps it.
        if (!DynamicThemeModificators.getInstance().getApplierType(property).canBeBeanShell()) {
            resultIsBeanShell = false;
        }
        this.property = property;
    }

    // No check against the property's type is made here.
    public void setResultIsBeanShell(boolean resultIsBeanShell) {
        this.resultIsBeanShell = resultIsBeanShell;
    }

}
