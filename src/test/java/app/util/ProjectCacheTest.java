/*
 * Checks that ProjectConverter.convertFile upgrades a version-12 project archive and writes a
 * serialized copy of the model next to it, named after the archive with ".ser" appended. The copy
 * is then read back through TaskModelHelper.loadTask, which must give version 20, the "roads"
 * layer and a static range theme that still places the value 42 in its range.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import de.garverex.riwajump.model.ProjectFiles;
import de.garverex.riwajump.model.TaskModel;
import de.garverex.riwajump.model.style.ColorThemingStyleModel;
import de.garverex.riwajump.model.style.theme.StaticRangeThemeSourceModel;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** An upgraded project is cached as a serialized model that reads back with its layers and ranges. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProjectCacheTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void convertFileWritesSerThatLoadsAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = tmp.getRoot();
        File jmp = ProjectFiles.jmp(dir, "p12.xml", "p12.jmp");

        // Writes p12.jmp.ser into the same folder as p12.jmp, at project version 20.
        ProjectConverter.convertFile(context, jmp, "dummy", 20);
        TaskModel cached = TaskModelHelper.loadTask(context, dir, "p12.jmp.ser");

        assertTrue(new File(dir, "p12.jmp.ser").exists());
        assertEquals(20, cached.getPrjversion());
        assertEquals("roads", TaskModelHelper.getAllLayerables(cached).get(0).getKey());
        StaticRangeThemeSourceModel ranges = (StaticRangeThemeSourceModel) ProjectFiles.roadStyles(cached)
                .getStyle(ColorThemingStyleModel.class).getThemeSource();
        // 42 lies between 0 and 50, so the theme found for it is the one whose key prints as "0.0
        // - 50.0".
        assertEquals("0.0 - 50.0", ranges.getTheme4Object(42).getKey().toString());
    }
}
