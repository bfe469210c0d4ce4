/*
 * Checks that MapIntentLauncher turns a map action into an activity started for result with
 * request code 7 and carries the values set on the launcher as extras, or shows a dialog naming an
 * action it does not know. Before each test a plain AppCompatActivity is built,
 * AppVersions.hasVersionChanged is called on it, and an empty file named by
 * FileNames.toJmpName("map.0") is created. Because the launch does not complete synchronously,
 * each test polls: it sleeps, idles the main looper and checks again, for at most five seconds.
 */
package de.garverex.android.map.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.map.ActionType;
import app.mapintent.MapIntentLauncher;
import app.survey.SurveyConfig;
import app.util.AppVersions;
import app.util.FileNames;
import de.garverex.android.map.R;

/** The intents MapIntentLauncher builds for the map (selection hit size, geometry counts, unknown actions). */
@RunWith(RobolectricTestRunner.class)
public class MapIntentLauncherTest {
    AppCompatActivity activity;
    /**
     * JUnit builds a new test instance for every test method, so counts and indexes set on this
     * launcher never carry over into another test.
     */
    MapIntentLauncher launcher = new MapIntentLauncher(SurveyConfig.getInstance());

    @Before
    public void jumpFile() throws Exception {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AppVersions.hasVersionChanged(activity);
        File jmp = new File(FileNames.getFilesDirOrExternal(activity, true), FileNames.toJmpName("map.0"));
        // The parent directory is created first because createNewFile fails when the directory is
        // missing; when the file already exists, createNewFile just returns false.
        jmp.getParentFile().mkdirs();
        jmp.createNewFile();
    }

    private Intent launch(String action) throws InterruptedException {
        // the launcher prepares the intent on its own thread
        launcher.launchMapApp(activity, 7, action, null, null,
                new GeometryFactory().createPoint(new Coordinate(1, 2)), null, null, false);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = null;
        // The wait is capped at 5000 ms so that a launch that never happens fails the test instead
        // of hanging it.
        long end = System.currentTimeMillis() + 5000;
        while (started == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            // Idling runs everything queued on the main looper, so a start handed over from the
            // launcher's thread can reach the shadow activity.
            shadowOf(Looper.getMainLooper()).idle();
            started = shadow.getNextStartedActivityForResult();
        }
        // The action string is the failure message, which shows which action never started.
        assertNotNull(action, started);
        // 7 is the request code passed to launchMapApp above.
        assertEquals(7, started.requestCode);
        return started.intent;
    }

    @Test
    public void selectSendsTheSetHitSize() throws Exception {
        launcher.setSelectedIndex(25);
        Intent select = launch(ActionType.MULTISELECT.getAction());
        // The default of -1 tells a missing extra apart from a wrong value: 25 must arrive
        // unchanged under selrectd.
        assertEquals(25, select.getIntExtra("de.garverex.intent.extra.selrectd", -1));
    }

    @Test
    public void geomSendsEachCountUnderItsOwnExtra() throws Exception {
        launcher.setPointCount(1);
        Intent geom = launch(ActionType.GEOM.getAction());
        assertEquals(1, geom.getIntExtra("de.garverex.intent.extra.geoms.points", 0));
        // Only the point count was set, so the line and polygon extras must be left out entirely,
        // not sent as 0.
        assertFalse(geom.hasExtra("de.garverex.intent.extra.geoms.line"));
        assertFalse(geom.hasExtra("de.garverex.intent.extra.geoms.polygon"));
    }

    @Test
    public void unknownActionShowsItsNameInADialog() throws Exception {
        launcher.launchMapApp(activity, 7, "de.garverex.intent.action.map.none", null, null, null, null, null, false);
        long end = System.currentTimeMillis() + 5000;
        // The loop waits until the latest dialog is an AlertDialog, because an earlier or missing
        // dialog would not pass the instanceof check.
        while (!(ShadowDialog.getLatestDialog() instanceof AlertDialog) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The expected message is the unknownActionMessage resource, then one space, then the
        // unknown action string.
        assertEquals(activity.getString(R.string.unknownActionMessage) + " de.garverex.intent.action.map.none",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
