/*
 * Keeps one registry that maps dotted style property keys to a setter lambda on BasicStyleModel
 * and to the argument type that setter expects. The private constructor fills both maps once: some
 * keys go straight to a BasicStyleModel setter, while the line, text, symbol and font helpers
 * build keys from a prefix and wrap sub-model setters so that each lambda first fetches the
 * sub-model from the style. Lookups by key throw IllegalModificatorException when the key is
 * unknown. The stored lambdas all take Object, so callers use the recorded argument type to know
 * what value to pass.
 */
package de.garverex.riwajump.model.style.theme;

import static de.garverex.riwajump.model.style.theme.DynamicThemeModificatorArgumentType.BEANSHELL;
import static de.garverex.riwajump.model.style.theme.DynamicThemeModificatorArgumentType.BOOLEAN;
import static de.garverex.riwajump.model.style.theme.DynamicThemeModificatorArgumentType.COLOR;
import static de.garverex.riwajump.model.style.theme.DynamicThemeModificatorArgumentType.INTEGER;
import static de.garverex.riwajump.model.style.theme.DynamicThemeModificatorArgumentType.STRING;

import de.garverex.riwajump.model.JumpModel;
import de.garverex.riwajump.model.style.BasicStyleModel;
import de.garverex.riwajump.model.style.FontModel;
import de.garverex.riwajump.model.style.LineStyleModel;
import de.garverex.riwajump.model.style.SymbolStyleModel;
import de.garverex.riwajump.model.style.TextStyleModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class DynamicThemeModificators {

    /**
     * Extends IllegalStateException, so it is unchecked and callers need not declare it.
     */
    public static class IllegalModificatorException extends IllegalStateException {
        public IllegalModificatorException(String property) {
            super("Style property '" + property + "' is unknown");
        }
    }
    
    private static final Logger log = LoggerFactory.getLogger(DynamicThemeModificators.class);
    
    /**
     * Created on the first getInstance call and reused afterwards; the registry's contents never
     * change after construction.
     */
    private static DynamicThemeModificators instance;

    public static DynamicThemeModificators getInstance() {
        if (instance == null) {
            instance = new DynamicThemeModificators();
        }
        return instance;
    }

    /**
     * These two maps always hold the same keys, because registerApplier is the only place that
     * puts into them and it fills both.
     */
    private final Map<String, BiConsumer<BasicStyleModel, Object>> styleAppliers = new HashMap<>();
    private final Map<String, DynamicThemeModificatorArgumentType> applierTypes = new HashMap<>();
    
    private DynamicThemeModificators() {
        // The property keys are independent of the model's setter names.
            registerApplier("area.color", COLOR, BasicStyleModel::setFillColor);
            registerApplier("area.enabled", BOOLEAN, BasicStyleModel::setRenderingFill);
            registerApplier("area.pattern.enabled", BOOLEAN, BasicStyleModel::setRenderingFillPattern);
            registerApplier("area.pattern.symbol", BEANSHELL, BasicStyleModel::setStrFillSymName);
            registerApplier("area.pattern.width", BEANSHELL, BasicStyleModel::setFillSymWidth);
            registerApplier("area.pattern.color-overwrite", BOOLEAN, BasicStyleModel::setBolFillSymColorOverwrite);
        // Each call registers five keys under its prefix, e.g. "line.base" yields
        // line.base.enabled, line.base.color, line.base.width, line.base.pattern.definition and
        // line.base.pattern.enabled, all acting on that line sub-model.
        registerApplierForLine("line.foreground", BasicStyleModel::getLineForeground);
        registerApplierForLine("line.base", BasicStyleModel::getLineBase);
        registerApplierForLine("line.background", BasicStyleModel::getLineBackground);
            registerApplier("label.enabled", BOOLEAN, BasicStyleModel::setRenderingText);
        // The "label" prefix yields keys such as "label.text" and "label.font.size" that act on
        // the style's text model, while "label.enabled" sits directly on BasicStyleModel.
        registerApplierForText("label", BasicStyleModel::getTextStyle);
        registerApplier("symbol.enabled", BOOLEAN, BasicStyleModel::setRenderingSymbol);
        registerApplierForSymbol("symbol", BasicStyleModel::getSymStyle);
    }
    
    /**
     * The generic T lets method references of any argument type be stored. The cast to
     * BiConsumer<BasicStyleModel, Object> is unchecked, so a value of the wrong class passes here
     * and only fails with ClassCastException when the applier runs and the reference casts its
     * argument.
     */
    private <T> void registerApplier(String key, DynamicThemeModificatorArgumentType type, 
            BiConsumer<BasicStyleModel, T> applier) {
        // sanity checks
        if (styleAppliers.containsKey(key) || applierTypes.containsKey(key)) {
            // Thrown whether or not assertions are enabled, so a duplicated key stops construction
            // of the registry and getInstance fails.
            throw new AssertionError("Duplicated modificator key " + key);
        }
        styleAppliers.put(key, (BiConsumer<BasicStyleModel, Object>) applier);
        applierTypes.put(key, type);
    }
    
    private void registerApplierForFont(String prefix, 
            Function<BasicStyleModel, FontModel> fontModelFetcher) {
        // The prefix arrives already extended, e.g. "label.font" gives label.font.name,
        // label.font.style and label.font.size.
        registerApplierOnSubModel(prefix + ".name", STRING, FontModel::setName, fontModelFetcher);
        registerApplierOnSubModel(prefix + ".style", INTEGER, FontModel::setStyle, fontModelFetcher);
        registerApplierOnSubModel(prefix + ".size", INTEGER, FontModel::setSize, fontModelFetcher);
    }
    
    private void registerApplierForLine(String prefix,
            Function<BasicStyleModel, LineStyleModel> lineStyleModelFetcher) {
        // Five keys per line prefix, two of them BEANSHELL and the rest BOOLEAN or COLOR.
        registerApplierOnSubModel(prefix + ".enabled", BOOLEAN, LineStyleModel::setEnabled, lineStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".color", COLOR, LineStyleModel::setLineColor, lineStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".width", BEANSHELL, LineStyleModel::setLineWidth, lineStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".pattern.definition", BEANSHELL, LineStyleModel::setLinePattern, lineStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".pattern.enabled", BOOLEAN, LineStyleModel::setRenderingLinePattern, lineStyleModelFetcher);
    }
    
    private void registerApplierForSymbol(String prefix,
            Function<BasicStyleModel, SymbolStyleModel> symbolStyleModelFetcher) {
        // All symbol keys act on the sub-model returned by the fetcher, e.g. "symbol.point.width"
        // ends up in setStrPtWidth on the style's symbol model.
        registerApplierOnSubModel(prefix + ".enabled-for-lines-and-areas", BOOLEAN, SymbolStyleModel::setBolRenderLineAreaPoints, symbolStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".point.symbol", BEANSHELL, SymbolStyleModel::setStrPtSymbol, symbolStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".point.keep-ratio", BOOLEAN, SymbolStyleModel::setBolPtRatio, symbolStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".point.width", BEANSHELL, SymbolStyleModel::setStrPtWidth, symbolStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".point.height", BEANSHELL, SymbolStyleModel::setStrPtHeight, symbolStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".point.orientation", BEANSHELL, SymbolStyleModel::setStrPtOri, symbolStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".point.shift.left", BEANSHELL, SymbolStyleModel::setStrPtShiftLeft, symbolStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".point.shift.top", BEANSHELL, SymbolStyleModel::setStrPtShiftTop, symbolStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".point.shift.in-orientation", BOOLEAN, SymbolStyleModel::setBolPtShiftInOri, symbolStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".line-start.symbol", BEANSHELL, SymbolStyleModel::setStrStartSymbol, symbolStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".line-start.keep-ratio", BOOLEAN, SymbolStyleModel::setBolStartRatio, symbolStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".line-start.width", BEANSHELL, SymbolStyleModel::setStrStartWidth, symbolStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".line-start.height", BEANSHELL, SymbolStyleModel::setStrStartHeight, symbolStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".line-start.orientation", BEANSHELL, SymbolStyleModel::setStrStartOri, symbolStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".line-end.symbol", BEANSHELL, SymbolStyleModel::setStrEndSymbol, symbolStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".line-end.keep-ratio", BOOLEAN, SymbolStyleModel::setBolEndRatio, symbolStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".line-end.width", BEANSHELL, SymbolStyleModel::setStrEndWidth, symbolStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".line-end.height", BEANSHELL, SymbolStyleModel::setStrEndHeight, symbolStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".line-end.orientation", BEANSHELL, SymbolStyleModel::setStrEndOri, symbolStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".area.symbol", BEANSHELL, SymbolStyleModel::setStrAreaSymbol, symbolStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".area.keep-ratio", BOOLEAN, SymbolStyleModel::setBolAreaRatio, symbolStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".area.width", BEANSHELL, SymbolStyleModel::setStrAreaWidth, symbolStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".area.height", BEANSHELL, SymbolStyleModel::setStrAreaHeight, symbolStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".area.orientation", BEANSHELL, SymbolStyleModel::setStrAreaOri, symbolStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".area.shift.left", BEANSHELL, SymbolStyleModel::setStrAreaShiftLeft, symbolStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".area.shift.top", BEANSHELL, SymbolStyleModel::setStrAreaShiftTop, symbolStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".area.shift.in-orientation", BOOLEAN, SymbolStyleModel::setBolAreaShiftInOri, symbolStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".area.shift.position", INTEGER, SymbolStyleModel::setIntAreaPos, symbolStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".overwrite-line-color", BOOLEAN, SymbolStyleModel::setBolOverwriteLineColor, symbolStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".line-color", COLOR, SymbolStyleModel::setLineColor, symbolStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".overwrite-fill-color", BOOLEAN, SymbolStyleModel::setBolOverwriteAreaColor, symbolStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".fill-color", COLOR, SymbolStyleModel::setFillColor, symbolStyleModelFetcher);
    }

    private void registerApplierForText(String prefix, 
            Function<BasicStyleModel, TextStyleModel> textStyleModelFetcher) {
        // Keys here combine the label prefix with the part after it, so "label.shift.left" reaches
        // setStrTransLeft on the text model.
        registerApplierOnSubModel(prefix + ".text", BEANSHELL, TextStyleModel::setStrText, textStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".orientation", BEANSHELL, TextStyleModel::setStrOrient, textStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".height", BEANSHELL, TextStyleModel::setStrHeight, textStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".shift.in-orientation", BOOLEAN, TextStyleModel::setBolTransInOri, textStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".shift.left", BEANSHELL, TextStyleModel::setStrTransLeft, textStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".shift.top", BEANSHELL, TextStyleModel::setStrTransTop, textStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".opaque", BOOLEAN, TextStyleModel::setBolOpaque, textStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".color.text", COLOR, TextStyleModel::setColorText, textStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".color.background", COLOR, TextStyleModel::setColorOpaque, textStyleModelFetcher);
        // The font fetcher goes through the text model first; if that model is null the lambda
        // yields null, so the null check below skips the style.
        registerApplierForFont(prefix + ".font", model -> {
            TextStyleModel textModel = textStyleModelFetcher.apply(model);
            return textModel == null ? null : textModel.getFontText();
        });
        registerApplierOnSubModel(prefix + ".point.enabled", BOOLEAN, TextStyleModel::setBolShowPoint, textStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".point.alignment", BEANSHELL, TextStyleModel::setAlignPoint, textStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".point.first-only", BOOLEAN, TextStyleModel::setBolOnlyLabelFirstPoint, textStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".line.enabled", BOOLEAN, TextStyleModel::setBolShowLine, textStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".line.alignment", BEANSHELL, TextStyleModel::setAlignLine, textStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".line.alignment-single", INTEGER, TextStyleModel::setIntPosLine, textStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".line.alignment-multi", INTEGER, TextStyleModel::setIntMultiLine, textStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".area.enabled", BOOLEAN, TextStyleModel::setBolShowArea, textStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".area.alignment", BEANSHELL, TextStyleModel::setAlignArea, textStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".area.alignment-single", INTEGER, TextStyleModel::setIntPosArea, textStyleModelFetcher);
        registerApplierOnSubModel(prefix + ".area.alignment-multi", INTEGER, TextStyleModel::setIntMultiPolygon, textStyleModelFetcher);
    }

    /**
     * Adapts a sub-model setter into a style-level applier. The fetch happens each time the
     * applier runs, not at registration, so it always sees the style's current sub-model.
     */
    private <T, S extends JumpModel> void registerApplierOnSubModel(String key,
            DynamicThemeModificatorArgumentType type,
            BiConsumer<S, T> subModelApplier, 
            Function<BasicStyleModel, S> subModelFetcher) {
        registerApplier(key, type, (BasicStyleModel styleModel, Object value) -> {
            S subModel = subModelFetcher.apply(styleModel);
            // A missing sub-model, or a missing font behind a present text model, logs a warning
            // and drops the value instead of throwing.
            if (subModel == null) {
                log.warn("Trying to set an attribute on a missing style model.");
                return;
            }
            // Because of erasure, the cast to T checks nothing here; a mismatch shows up in the
            // setter reference.
            subModelApplier.accept(subModel, (T) value);
        });
    }
    
    /**
     * Checking one map is enough, since registerApplier keeps both maps holding the same keys.
     */
    public void ensureValidProperty(String property) {
        if (!styleAppliers.containsKey(property)) {
            throw new IllegalModificatorException(property);
        }
    }

    public DynamicThemeModificatorArgumentType getApplierType(String property) {
        // A null property also throws, since no key registered here is null.
        DynamicThemeModificatorArgumentType type = applierTypes.get(property);
        if (type == null) {
            throw new IllegalModificatorException(property);
        }
        return type;
    }
    
    public BiConsumer<BasicStyleModel, Object> getStyleApplier(String property) {
        BiConsumer<BasicStyleModel, Object> applier = styleAppliers.get(property);
        if (applier == null) {
            throw new IllegalModificatorException(property);
        }
        return applier;
    }
    
    /**
     * Returns the HashMap's key view rather than a copy, so iteration order is unspecified and the
     * set reflects the registry directly.
     */
    public Set<String> getStyleApplierNames() {
        return styleAppliers.keySet();
    }

}
