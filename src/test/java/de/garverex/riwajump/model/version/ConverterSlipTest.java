/*
 * Upgrades old project fixtures to version 20 and checks what survives. upgrade zips a fixture to
 * a .jmp, converts the file in place with DirectoryConverter and reads the result into the model.
 * The other tests take single converters from VersionConverter.CONVERTERS and run them on small
 * JDOM documents. They check that the same input gives the same layer key each time, and that
 * stepping back from version 20 replaces a dynamic theme source with a default style and label.
 */
package de.garverex.riwajump.model.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import de.garverex.riwajump.model.ProjectFiles;
import de.garverex.riwajump.model.TaskModel;
import de.garverex.riwajump.model.search.RootSearchModel;
import de.garverex.riwajump.model.search.SearchCollectionModel;
import de.garverex.riwajump.model.style.BasicStyleModel;
import de.garverex.riwajump.model.style.ColorThemingStyleModel;
import de.garverex.riwajump.model.style.theme.StaticRangeThemeSourceModel;
import de.garverex.riwajump.model.version.riwajump.DirectoryConverter;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import xml.ProjectXml;

/** Old projects keep their themes, colours, scripts and keys when they are upgraded to version 20. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConverterSlipTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Upgrades a fixture as a .jmp file to version 20 and reads it into the model. */
    private TaskModel upgrade(String fixture) throws Exception {
        File jmp = ProjectFiles.jmp(tmp.getRoot(), fixture, "p.jmp");
        // The converter's report goes to a writer that is thrown away, and the file is rewritten
        // in place, so the read below sees the upgraded XML.
        DirectoryConverter.convertFile(jmp, new PrintWriter(new StringWriter()), "test", 20);
        return ProjectFiles.read(jmp);
    }

    private static VersionConverter converter(Class<?> type) {
        // The first registered converter of the given type is returned; if none matches, the
        // AssertionError names the class that was asked for.
        for (VersionConverter converter : VersionConverter.CONVERTERS) {
            if (type.isInstance(converter)) {
                return converter;
            }
        }
        throw new AssertionError(type);
    }

    @Test
    public void v12RangeThemeKeepsItsRanges() throws Exception {
        TaskModel task = upgrade("p12.xml");

        // The version read back shows that the converters reached version 20 rather than stopping
        // early.
        assertEquals(20, task.getPrjversion());
        ColorThemingStyleModel theming = ProjectFiles.roadStyles(task).getStyle(ColorThemingStyleModel.class);
        StaticRangeThemeSourceModel ranges = (StaticRangeThemeSourceModel) theming.getThemeSource();
        assertEquals(2, ranges.getThemes().size());
        // The value 42 resolves to the range key whose text is "0.0 - 50.0", so the ranges kept
        // their bounds through all the version steps.
        assertEquals("0.0 - 50.0", ranges.getTheme4Object(42).getKey().toString());
        // A very large value still finds a theme, so the fixture's ranges still cover it after
        // conversion.
        assertNotNull(ranges.getTheme4Object(1e6));
    }

    @Test
    public void v17FeatureColourMovesIntoBsh() throws Exception {
        BasicStyleModel style = ProjectFiles.roadStyles(upgrade("p17.xml")).getStyle(BasicStyleModel.class);

        // Both the fill colour and the line colour carry the colour as a bsh string after the v17
        // step.
        assertEquals("#ff0000", style.getFillColor().getBsh());
        assertEquals("#ff0000", style.getLineBase().getLineColor().getBsh());
    }

    @Test
    public void v15SearchScriptIsRewritten() throws Exception {
        // The searches sit in the blackboard under "LOCAL_SEARCHES", and the cast expects a
        // SearchCollectionModel there.
        SearchCollectionModel searches = (SearchCollectionModel) upgrade("p15.xml").getBlackboard().get("LOCAL_SEARCHES");

        RootSearchModel search = (RootSearchModel) searches.getInternalList().get(0);
        // The script has to use the fully qualified model class name after the rewrite.
        assertEquals("de.garverex.riwajump.model.search.ListInputModel in = search.getInput().get(0);",
                search.getBshSearchTable());
    }

    @Test
    public void v15StyleLoadsWithoutUnknownField() throws Exception {
        // Loading the style at all shows that no field the model lacks is left in the XML; the
        // line width is read as the string "1".
        BasicStyleModel style = ProjectFiles.roadStyles(upgrade("p15.xml")).getStyle(BasicStyleModel.class);

        assertEquals("1", style.getLineBase().getLineWidth());
    }

    @Test
    public void v0KeysDoNotDriftAcrossProjects() throws Exception {
        VersionConverter v0 = converter(VConv_Prj_V0_V1.class);
        List<String> keys = new ArrayList<>();
        // The same XML is converted twice with the same converter object. Equal keys show that the
        // key comes from the layer name alone and that no count carries over from one document to
        // the next.
        for (int i = 0; i < 2; i++) {
            Document doc = ProjectXml.parse(new StringReader(
                    "<project><prjversion>0</prjversion><cat><layerables><layer><name>roads</name></layer>"
                    + "</layerables></cat></project>"));
            assertTrue(v0.needsConversion(doc));
            v0.convert(doc);
            // The converter adds a key element under the layer, and its text is collected here.
            keys.add(doc.getRootElement().getChild("cat").getChild("layerables").getChild("layer").getChildText("key"));
        }
        assertEquals(List.of("roads", "roads"), keys);
    }

    @Test
    public void v19DynamicThemeGetsLocalizedLabel() throws Exception {
        Document doc = ProjectXml.parse(new StringReader(
                "<project><prjversion>20</prjversion><themingStyle><attributeName>a</attributeName>"
                + "<themeSource class=\"dynamicThemeSource\"><templateStyle><enabled>false</enabled></templateStyle>"
                + "</themeSource><enabled>true</enabled><useElseFilter>false</useElseFilter></themingStyle></project>"));

        // unconvert steps a version-20 document back down, the reverse of convert.
        converter(VConv_Prj_V19_V20.class).unconvert(doc);

        Element theme = doc.getRootElement().getChild("themingStyle");
        assertNull(theme.getChild("themeSource"));
        // The new default style is enabled even though the template style in the input was not.
        assertEquals("true", theme.getChild("defaultStyle").getChildText("enabled"));
        // Only the start of the label is compared, since the rest depends on localized text; the
        // label itself is the assertion's message.
        assertTrue(theme.getChildText("defaultLabel"), theme.getChildText("defaultLabel").startsWith("Dynami"));
    }
}
