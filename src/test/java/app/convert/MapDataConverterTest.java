/*
 * Robolectric test that starts StartActivity on a stored project at prjversion 12 with an empty
 * .ser file. A recorded map import must convert it to version 20 exactly once. A second start, and
 * a start without an import, must change nothing.
 */
package app.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import de.garverex.android.exchange.ExchangeImporter;
import de.garverex.android.map.ui.StartActivity;
import de.garverex.riwajump.model.ProjectFiles;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** After an update the start screen converts the stored projects once, when a map was imported. */
@RunWith(RobolectricTestRunner.class)
public class MapDataConverterTest {

    private static final String VERSION_KEY = "de.garverex.android.map.versioning.PREFERENCE_KEY_TASKMODEL_VERSION";

    private final PausedExecutorService background = new PausedExecutorService();
    private Application app;
    private File jmp;
    private File ser;

    @Before
    public void storedProject() throws Exception {
        // AsyncTask work is queued on this paused executor and runs only when start calls runAll,
        // so the test decides when the background conversion happens.
        ShadowPausedAsyncTask.overrideExecutor(background);
        app = RuntimeEnvironment.getApplication();
        File module = new File(app.getFilesDir(), "ext5");
        module.mkdirs();
        jmp = ProjectFiles.jmp(module, "p12.xml", "map.jmp");
        ser = new File(module, "map.jmp.ser");
        assertTrue(ser.createNewFile());
    }

    private void start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup drives the activity through create, start and resume. Then the queued background
        // tasks run, and the main looper idles so their results are posted.
        Robolectric.buildActivity(StartActivity.class, launch).setup();
        background.runAll();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startConvertsStoredProjectsOnce() throws Exception {
        // Recording an installed MAP version is what makes the start screen convert.
        ExchangeImporter.updateLastInstalledVersion(app, "MAP", 3);

        start();

        assertEquals("20", ProjectFiles.document(jmp).getRootElement().getChildText("prjversion"));
        assertTrue(ser.length() > 0);
        assertEquals(20, PreferenceManager.getDefaultSharedPreferences(app).getInt(VERSION_KEY, 0));

        // Setting both timestamps to a known value shows whether the second start rewrites either
        // file.
        jmp.setLastModified(1000L);
        ser.setLastModified(1000L);
        start();

        assertEquals(1000L, jmp.lastModified());
        assertEquals(1000L, ser.lastModified());
        // No backup of the .ser file is left behind either.
        assertFalse(new File(ser.getPath() + ".backup").exists());
    }

    @Test
    public void nothingIsConvertedWithoutMapImport() throws Exception {
        start();

        assertEquals("12", ProjectFiles.document(jmp).getRootElement().getChildText("prjversion"));
        assertEquals(0, ser.length());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains(VERSION_KEY));
    }
}
