package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import de.garverex.riwajump.model.ProjectFiles;
import de.garverex.riwajump.model.TaskModel;
import de.garverex.riwajump.model.style.ColorThemingStyleModel;
import de.garverex.riwajump.model.style.theme.StaticRangeThemeSourceModel;
import de.garverex.riwajump.model.version.riwajump.DirectoryConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** An upgraded project is cached as a serialized model that reads back with its layers and ranges. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProjectCacheTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void upgradedProjectIsCachedAsSerThatLoadsAgain() throws Exception {
        File dir = tmp.getRoot();
        File jmp = ProjectFiles.jmp(dir, "p12.xml", "p12.jmp");
        DirectoryConverter.convertFile(jmp, new PrintWriter(new StringWriter()), "test", 20);
        TaskModel loaded = ProjectFiles.read(jmp);

        FileNames.saveModel(null, dir, "p12.jmp", loaded);
        File ser = FileNames.saveModel(null, dir, "p12.jmp", loaded);

        assertEquals("p12.jmp.ser", ser.getName());
        assertTrue(new File(dir, "p12.jmp.ser.backup").exists());
        TaskModel cached;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(ser))) {
            cached = (TaskModel) in.readObject();
        }
        assertEquals(20, cached.getPrjversion());
        assertEquals("roads", cached.getLayerManager().getRootcat().getLayerables().get(0).getKey());
        StaticRangeThemeSourceModel ranges = (StaticRangeThemeSourceModel) ProjectFiles.roadStyles(cached)
                .getStyle(ColorThemingStyleModel.class).getThemeSource();
        assertEquals("0.0 - 50.0", ranges.getTheme4Object(42).getKey().toString());
    }
}
