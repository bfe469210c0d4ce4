/*
 * Sorts features among renderers, one per theme entry, by evaluating a theme attribute for each
 * feature. A feature with no value, or with no matching theme, goes to the default-style renderer.
 * The constructor picks one of two lookup modes from the theme source type: range keys or string
 * keys. classify then returns every theme renderer followed by the default one.
 */
package app.render;

import de.garverex.android.feature.Feature;
import de.garverex.android.feature.bsh.FeatBshCache;
import de.garverex.riwajump.model.Range;
import de.garverex.riwajump.model.style.BasicStyleModel;
import de.garverex.riwajump.model.style.ColorThemingStyleModel;
import de.garverex.riwajump.model.style.theme.BasicStaticThemeSourceModel;
import de.garverex.riwajump.model.style.theme.StaticRangeThemeSourceModel;
import de.garverex.riwajump.model.style.theme.ThemeModel;

import app.task2.CancelToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * a single line/point/area layer using one or more styles based on theme query results
 */
public class ThemedStyleLayer extends AbstractThemeClassifier {

    /**
     * Filled only in range mode and only when theming is enabled; otherwise it stays null.
     */
    private Map<Range,StyleRenderer> rangeStyles;
    /**
     * Filled only in value mode. A later theme with the same key string replaces the earlier
     * renderer.
     */
    private Map<String,StyleRenderer> valueStyles;
    private final boolean enabled;
    private final boolean rangeMode;
    /**
     * Built lazily by findStyle the first time it sees a Double key.
     */
    private Map<Double,String> valueLabels;

    public ThemedStyleLayer(ColorThemingStyleModel f) {
        super(f);
        // The mode is fixed here, and findStyle and classify read whichever map it selects.
        rangeMode = f.getThemeSource() instanceof StaticRangeThemeSourceModel;
        enabled = f.isEnabled();
        if(enabled) {
            BasicStyleModel basicStyle = f.getDefaultStyle();
            setCurrent(new StyleRenderer(basicStyle));

            BasicStaticThemeSourceModel tsm = (BasicStaticThemeSourceModel) f.getThemeSource();
            List<ThemeModel> themes = tsm.getThemes();

            if(rangeMode) {
                // The range map is only filled when theming is enabled, because the default
                // renderer and the maps are all built inside this branch.
                rangeStyles = new Range.RangeTreeMap<>();
            } else {
                valueStyles = new HashMap<>();
            }
            for (ThemeModel theme : themes) {
                BasicStyleModel style = theme.getStyle();
                StyleRenderer renderer = new StyleRenderer(style);
                renderer.setName(theme.getLabel());
                Object key = theme.getKey();
                if(rangeMode) {
                    rangeStyles.put((Range)theme.getKey(), renderer);
                } else if(key != null){
                    // Themes with a null key are skipped in value mode.
                    valueStyles.put(key.toString(), renderer);
                }
            }
        }
    }

    @Override
    public List<StyleRenderer> classify(List<? extends Feature> features, FeatBshCache cache, CancelToken cancelToken) {
        // Used only as the initial capacity of the result list.
        final int ruleSize = valueStyles != null
                ? valueStyles.size()
                : rangeStyles != null
                ? rangeStyles.size()
                : 0;
        final List<StyleRenderer> results = new ArrayList<>(ruleSize);

        // nothing to classify when theming is disabled
        if (!enabled) return results;

        // go through the feature list and place it into the matching feature list based on the value of attributeName
        Object value;
        for (Feature feature : features) {
            // On cancellation the returned list is still empty, because renderers are added to it
            // only after the loop.
            if (cancelToken != null && cancelToken.isCancelled()) {
                return results;
            }

            value = cache.evaluateObject(getAttributeName(), feature, null);
            // feature doesn't have this particular attribute name in features fields
            if (value == null) {
                // this is the 'Other calculator'
                getCurrent().addFeature(feature);
            }
            else {
                // find the matching style for the value
                final StyleRenderer s = findStyle(value);
                if (s != null) {
                    s.addFeature(feature);
                } else
                    // this is the 'Other calculator'
                    getCurrent().addFeature(feature);
            }

        }

        if(rangeMode)
            results.addAll(rangeStyles.values());
        else
            results.addAll(valueStyles.values());

        // The default renderer is always last, after all theme renderers.
        results.add(getCurrent());

        return results;
    }

    public void buildValueLabels() {
        valueLabels = new HashMap<>();
        BasicStaticThemeSourceModel tsm = (BasicStaticThemeSourceModel) getThemingStyle().getThemeSource();
        for(ThemeModel theme : (List<ThemeModel>) tsm.getThemes()) {
            Object o = theme.getKey();
            if(o == null)
               continue;
            try {
                // Non-numeric keys fail to parse and are left out. For example, key "5" maps 5.0
                // to "5".
                double v = Double.parseDouble(o.toString());
                valueLabels.put(v, o.toString());
            } catch(NumberFormatException e) {
                // NOP
            }
        }
    }

    public StyleRenderer findStyle(Object key) {
        if(rangeMode)
            return rangeStyles.get(key);
        else
        {
            String sKey = key.toString();
            // A Double's own string, such as "5.0", would not match a theme keyed "5". The lookup
            // therefore goes through valueLabels, which returns "5" for 5.0.
            if(key instanceof Double) {
                // get labels, allow double to string match
                if(valueLabels == null) {
                    buildValueLabels();
                }
                // A Double with no numeric theme key returns null, so classify sends that feature
                // to the default renderer.
                sKey = valueLabels.get((Double) key);
                if(sKey == null)
                    return null;
            }
            return valueStyles.get(sKey);
        }
    }

}
