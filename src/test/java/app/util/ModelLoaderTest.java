/*
 * Checks that ModelLoader.deserializeTask turns a project archive in a temporary folder into a
 * TaskModel. A current version-20 project must load with its one layer, its line colour and a
 * range theme whose lookup map is a Range.RangeTreeMap. An older version-12 project must come back
 * as version 20. The archive on disk must also be rewritten to hold only project.xml with
 * prjversion 20, and the layer key must stay unchanged.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import de.garverex.riwajump.model.ProjectFiles;
import de.garverex.riwajump.model.Range;
import de.garverex.riwajump.model.TaskModel;
import de.garverex.riwajump.model.style.BasicStyleModel;
import de.garverex.riwajump.model.style.ColorThemingStyleModel;
import de.garverex.riwajump.model.style.SimpleStyleCollectionModel;
import de.garverex.riwajump.model.style.theme.StaticRangeThemeSourceModel;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Projects load into the model as the start and module screens load them, old ones upgraded first. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModelLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loadsCurrentProject() throws Exception {
        File dir = tmp.getRoot();
        // Builds the archive p20.jmp in the temporary folder from p20.xml; the loader then reads
        // it by name from the same folder.
        ProjectFiles.jmp(dir, "p20.xml", "p20.jmp");

        TaskModel task = new ModelLoader().deserializeTask(context, dir, "p20.jmp", true);

        assertEquals(1, TaskModelHelper.getAllLayerables(task).size());
        SimpleStyleCollectionModel styles = ProjectFiles.roadStyles(task);
        BasicStyleModel basic = styles.getStyle(BasicStyleModel.class);
        assertEquals(255, basic.getLineBase().getLineColor().getRed());
        StaticRangeThemeSourceModel ranges = (StaticRangeThemeSourceModel) styles.getStyle(ColorThemingStyleModel.class).getThemeSource();
        // A range tree map finds a value by the range that contains it, so 42 is expected to give
        // the style of the first theme, whose range holds it.
        assertEquals(Range.RangeTreeMap.class, ranges.getAttributeValueToBasicStyleMap().getClass());
        assertEquals(ranges.getThemes().get(0).getStyle(), ranges.getAttributeValueToBasicStyleMap().get(42));
    }

    @Test
    public void upgradesOldProjectOnLoad() throws Exception {
        File dir = tmp.getRoot();
        File jmp = ProjectFiles.jmp(dir, "p12.xml", "p12.jmp");

        // The file on disk is still the version-12 archive when this call starts; the checks below
        // show it was upgraded as part of loading.
        TaskModel task = new ModelLoader().deserializeTask(context, dir, "p12.jmp", true);

        assertEquals(20, task.getPrjversion());
        List<String> entries = new ArrayList<>();
        // Reads the rewritten archive back to list its entries, so the test checks the file on
        // disk and not only the returned model.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(jmp))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                entries.add(e.getName());
            }
        }
        assertEquals(List.of("project.xml"), entries);
        assertEquals("20", ProjectFiles.document(jmp).getRootElement().getChildText("prjversion"));
        // The layer key must survive the upgrade unchanged.
        assertTrue(TaskModelHelper.getAllLayerables(task).get(0).getKey().equals("roads"));
    }
}
