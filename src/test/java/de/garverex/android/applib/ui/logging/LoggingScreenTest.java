/*
 * Tests of LoggingActivity reached the way a user reaches it, from the support button on the start
 * screen. openFromStart configures a server, launches StartActivity, long-clicks the support
 * button, picks the first dialog entry and replays the captured intent. beforeOpen runs after the
 * intent is captured and before LoggingActivity is created, so a test can change the log file or
 * preferences at exactly that point. Lines go through Logger into the file named by the
 * user.log.file property. waitFor polls the main looper with short sleeps, because loading, saving
 * and sharing finish off the main thread.
 */
package de.garverex.android.applib.ui.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import app.util.FileNames;
import de.garverex.android.map.R;
import de.garverex.android.map.ui.StartActivity;
import logging.Logger;

@RunWith(RobolectricTestRunner.class)
public class LoggingScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The support button's context menu on the start screen, then the activity it starts. */
    private LoggingActivity openFromStart(Runnable beforeOpen) throws InterruptedException {
        // a configured server: the screen lists the photo cache under its host
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("de.riwa.con_server_key", "http://127.0.0.1:9")
                .putInt("de.garverex.pref.conn.adminid", 100).commit();
        String pkg = context.getPackageName();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(pkg);
        // setup brings StartActivity to resumed, so the support button exists and is laid out.
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        // performLongClick returns true only if the long click was handled; the context menu it
        // opens is an AlertDialog.
        assertTrue(start.findViewById(R.id.support2Button).performLongClick());
        ShadowLooper.idleMainLooper();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        // Position 0 is the entry expected to start LoggingActivity.
        items.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();

        Intent intent;
        // Skips every started intent that does not target LoggingActivity; if none does, intent
        // ends as null and the assertion below fails.
        do {
            intent = shadowOf(start).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null
                || !LoggingActivity.class.getName().equals(intent.getComponent().getClassName())));
        assertNotNull(intent);
        beforeOpen.run();
        LoggingActivity activity = Robolectric.buildActivity(LoggingActivity.class, intent).setup().get();
        // The body is empty until the log has been read, so this waits for its first text.
        waitFor(() -> body(activity).getText().length() > 0);
        return activity;
    }

    @Before
    public void mountedStorage() throws Exception {
        // Runs before every test, so the app's external storage paths count as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        de.garverex.android.map.ui.ServerScreenTest.clearFileProviderRoots();
    }

    private static TextView body(LoggingActivity activity) {
        return activity.findViewById(R.id.bodyText);
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 25 ms, about five seconds. It never fails by itself; the caller's
        // assertions report a timeout.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        // One last idle runs whatever the final round posted.
        ShadowLooper.idleMainLooper();
    }

    private static File logFile() {
        return new File(System.getProperty("user.log.file"));
    }

    @Test
    public void showsLoggedLines() throws Exception {
        Logger.log("marker-4711");
        // The path is also the failure message, so a wrong log location shows up in the report.
        assertTrue(logFile().getPath(), logFile().getPath().endsWith("logs/app.log"));
        LoggingActivity activity = openFromStart(() -> { });

        assertEquals(context.getString(R.string.logging_title), activity.getSupportActionBar().getTitle());
        assertTrue(body(activity).getText().toString().contains("marker-4711"));
    }

    @Test
    public void emptyLogShowsNotAvailableAndCannotBeShared() throws Exception {
        Logger.log("a line before the log is emptied");
        LoggingActivity activity = openFromStart(() -> {
            try {
                // Truncates the log to zero bytes after the intent is captured but before the
                // activity reads it.
                new FileOutputStream(logFile()).close();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });

        assertEquals(context.getString(R.string.log_not_available), body(activity).getText().toString());

        // sharing the empty log shows its toast
        shadowOf(activity).clickMenuItem(R.id.action_share_logs);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // An empty log cannot be shared, so share ends in the failure toast rather than a chooser.
        assertEquals(context.getString(R.string.log_share_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensBeforeTheFirstLogin() throws Exception {
        Logger.log("marker-4712");
        // Removes the admin id that openFromStart stored, so the screen opens as before the first
        // login.
        LoggingActivity activity = openFromStart(() -> android.preference.PreferenceManager
                .getDefaultSharedPreferences(context).edit().remove("de.garverex.pref.conn.adminid").commit());

        assertTrue(body(activity).getText().toString().contains("marker-4712"));
    }

    @Test
    public void saveWritesMetadataListing() throws Exception {
        // A one-byte picture in the pictures folder gives the metadata listing at least one file
        // entry.
        File picture = new File(FileNames.getPicturesDir(context, ""), "photo-0815.jpg");
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), new byte[] {1});
        LoggingActivity activity = openFromStart(() -> { });

        shadowOf(activity).clickMenuItem(R.id.action_save_logs);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(context.getString(R.string.log_save_success), ShadowToast.getTextOfLatestToast());
        // The listing is written next to the log file under a log_..._filesMetadata.txt name;
        // exactly one is expected.
        File[] listings = logFile().getParentFile().listFiles((dir, name) -> name.startsWith("log_") && name.endsWith("_filesMetadata.txt"));
        assertEquals(1, listings.length);
        String listing = new String(Files.readAllBytes(listings[0].toPath()), StandardCharsets.UTF_8);
        // Each entry is written as the localized file name label, a colon and the file name.
        assertTrue(listing, listing.contains(context.getString(R.string.filename) + ": photo-0815.jpg"));
    }

    @Test
    public void shareStartsChooserWithLogUris() throws Exception {
        Logger.log("shared line");
        LoggingActivity activity = openFromStart(() -> { });

        shadowOf(activity).clickMenuItem(R.id.action_share_logs);
        Intent chooser = null;
        // Sharing prepares its files in the background, so started activities are polled for up to
        // about five seconds.
        for (int i = 0; i < 200 && chooser == null; i++) {
            ShadowLooper.idleMainLooper();
            chooser = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(25);
        }
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Accepts either a single-stream or a multi-stream send intent and checks its first Uri.
        Uri uri = Intent.ACTION_SEND.equals(send.getAction())
                ? (Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)
                : (Uri) send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals("content", uri.getScheme());
        // Logs are shared as content Uris through the app's FileProvider authority, not as file
        // paths.
        assertEquals("de.garverex.android.map.fileprovider", uri.getAuthority());
    }
}
