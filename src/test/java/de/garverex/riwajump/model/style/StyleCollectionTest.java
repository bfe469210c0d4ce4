/*
 * Reads a current version-20 project fixture and checks the styles that the roads layer hands to
 * the renderers. The collection gives styles by their class and returns null for a style type it
 * lacks. Its colour theming source exposes a map from attribute values to styles that is a
 * RangeTreeMap, so a value is matched to the theme whose range holds it.
 */
package de.garverex.riwajump.model.style;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import de.garverex.riwajump.model.ProjectFiles;
import de.garverex.riwajump.model.Range;
import de.garverex.riwajump.model.TaskModel;
import de.garverex.riwajump.model.style.theme.StaticRangeThemeSourceModel;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A current project gives the renderers typed styles and range themes that find a feature's range. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StyleCollectionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void currentProjectGivesTypedStylesAndHoldingRange() throws Exception {
        // The fixture is zipped into a temporary .jmp first, because ProjectFiles.read takes only
        // .jmp files.
        TaskModel task = ProjectFiles.read(ProjectFiles.jmp(tmp.getRoot(), "p20.xml", "p20.jmp"));
        SimpleStyleCollectionModel styles = ProjectFiles.roadStyles(task);

        BasicStyleModel basic = styles.getStyle(BasicStyleModel.class);
        // The red channel of the line colour checks that colours survive reading.
        assertEquals(255, basic.getLineBase().getLineColor().getRed());
        assertNull(styles.getStyle(TextStyleModel.class));

        StaticRangeThemeSourceModel source = (StaticRangeThemeSourceModel) styles.getStyle(ColorThemingStyleModel.class).getThemeSource();
        Map<Object, BasicStyleModel> byValue = source.getAttributeValueToBasicStyleMap();
        // The exact class is checked, because a plain map would only find values that are stored
        // keys, not values inside a range.
        assertEquals(Range.RangeTreeMap.class, byValue.getClass());
        assertEquals(source.getThemes().get(0).getStyle(), byValue.get(42));
        // 50 belongs to the second theme's range, not the first, and -1 lies in no range, so the
        // lookup gives null.
        assertEquals(source.getThemes().get(1).getStyle(), byValue.get(50));
        assertNull(byValue.get(-1));
    }
}
