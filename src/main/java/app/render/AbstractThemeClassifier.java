/*
 * Holds shared state for classifiers that split features into StyleRenderer entries for a
 * colour-theming style; subclasses implement classify and use the protected accessors.
 */
package app.render;

import de.garverex.android.feature.Feature;
import de.garverex.android.feature.bsh.FeatBshCache;
import de.garverex.riwajump.model.style.ColorThemingStyleModel;

import app.task2.CancelToken;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractThemeClassifier
{
    private final ColorThemingStyleModel themingStyle;
    private final String attributeName;
    /**
     * Has no value until a subclass calls setCurrent.
     */
    private StyleRenderer current;

    /**
     * A LinkedHashMap keeps entries in insertion order, so iteration follows the order in which
     * subclasses added them.
     */
    private final Map<String,StyleRenderer> entries;

    public AbstractThemeClassifier(ColorThemingStyleModel style)
    {
        this.themingStyle = style;
        // Read once at construction; later changes to the style's attribute name are not seen.
        this.attributeName = style.getAttributeName();
        entries = new LinkedHashMap<>();
    }

    abstract public List<StyleRenderer> classify(List<? extends Feature> features, FeatBshCache evalCache,
                                                 CancelToken cancel);

    protected final ColorThemingStyleModel getThemingStyle()
    {
        return themingStyle;
    }

    protected final String getAttributeName()
    {
        return attributeName;
    }

    protected final StyleRenderer getCurrent()
    {
        return current;
    }

    protected final void setCurrent(StyleRenderer current)
    {
        this.current = current;
    }

    protected final Map<String, StyleRenderer> getEntries()
    {
        return entries;
    }
}
