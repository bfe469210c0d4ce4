/*
 * Drives the geonote editor under Robolectric in its two start modes. Mode 1 creates a note from a
 * WKT geometry and mode 2 edits a stored note by fid. The tests cover validation on leaving, the
 * result codes for changed and deleted notes, sharing, voice recording and playback, and photos
 * from the camera and the gallery. Every screen is built through create() or edit(), which first
 * reset the static launch guard. The tests then check the result together with the state in
 * ObrovexStore and the files under the app's podcasts and pictures directories.
 */
package de.garverex.android.map.geonotes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.obrovex.ObrovexStore;
import app.util.FileNames;

import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureShots;

import de.garverex.android.applib.ui.CameraActivity;
import de.garverex.android.feature.Feature;
import de.garverex.android.map.R;
import de.garverex.android.map.ui.ObrovexActivity;
import de.garverex.android.map.ui.ServerScreenTest;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The geonote editor as the map's geonote tool (mode 1) and the list's edit (mode 2) start it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ObrovexActivityTest {

    final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * One store instance is shared by the tests that query notes, audio names and photo names.
     */
    final ObrovexStore store = new ObrovexStore();

    @Before
    public void tables() throws Exception {
        // Fresh tables are created before each test so that the empty-store assertions hold.
        Geonotes.createTables(ctx);
        ServerScreenTest.clearFileProviderRoots();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the photos' storage
    }

    /** MapActivity.startWizard's intent for a tapped point. */
    ObrovexActivity create(String wkt) {
        // The guard has to be reset before each build. finishesWithoutResetLaunchGuard shows that
        // with the static launchAllowed left at true, the activity finishes at once.
        ObrovexActivity.resetLaunchGuard();
        // Mode 1 carries the geometry as WKT; an empty string means there is no geometry at all.
        Intent intent = new Intent(ctx, ObrovexActivity.class)
                .putExtra("de.garverex.intent.extra.appid", Geonotes.APP)
                .putExtra("de.garverex.intent.extra.mode", 1)
                .putExtra("de.garverex.intent.extra.geometry.wkt", wkt);
        return Robolectric.buildActivity(ObrovexActivity.class, intent).setup().get();
    }

    /** GeonotesListActivity.editFeature's intent. */
    ObrovexActivity edit(String fid) {
        ObrovexActivity.resetLaunchGuard();
        // Mode 2 carries only the fid, and the editor loads the stored note itself, as the name
        // field filled with "Hydrant" shows.
        Intent intent = new Intent(ctx, ObrovexActivity.class)
                .putExtra("de.garverex.intent.extra.appid", Geonotes.APP)
                .putExtra("de.garverex.intent.extra.mode", 2)
                .putExtra("de.garverex.intent.extra.fid", fid);
        return Robolectric.buildActivity(ObrovexActivity.class, intent).setup().get();
    }

    /**
     * The text is set directly, with no key events.
     */
    void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void createSavesNoteWithGeometry() {
        ObrovexActivity activity = create("POINT (10 20)");
        type(activity, R.id.obrovex_name, "Hydrant");
        type(activity, R.id.obrovex_description, "leaks");
        // Saving a valid new note finishes with RESULT_OK.
        activity.findViewById(R.id.obrovex_save).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Feature note = new ObrovexStore().getLatestObrovex(ctx, Geonotes.APP).next();
        // The name is stored under the attribute "bezeichnung", and the point comes back with the
        // same WKT text.
        assertEquals("Hydrant", note.getString("bezeichnung"));
        assertEquals("POINT (10 20)", note.getGeometry().toText());
    }

    @Test
    public void missingNameOrGeometryRefusedEmptyCreateAborts() {
        ObrovexActivity noName = create("POINT (10 20)");
        type(noName, R.id.obrovex_description, "leaks");
        // Leaving runs validation: a description without a name keeps the screen open and shows
        // the missing-name toast.
        noName.onBackPressed();
        assertFalse(noName.isFinishing());
        assertEquals(ctx.getString(R.string.msg_missing_obrovex_name), ShadowToast.getTextOfLatestToast());

        // An empty WKT with a name is refused with the no-geometry toast.
        ObrovexActivity noGeometry = create("");
        type(noGeometry, R.id.obrovex_name, "Hydrant");
        noGeometry.onBackPressed();
        assertFalse(noGeometry.isFinishing());
        assertEquals(ctx.getString(R.string.base_edt_no_geom), ShadowToast.getTextOfLatestToast());

        ObrovexActivity empty = create("POINT (10 20)");
        // With nothing typed, leaving does not refuse but aborts: the screen finishes, shows the
        // aborted toast and stores nothing.
        empty.onBackPressed();
        assertTrue(empty.isFinishing());
        assertEquals(ctx.getString(R.string.msg_n_obrovex_aborted), ShadowToast.getTextOfLatestToast());
        assertFalse(new ObrovexStore().hasAnyObrovex(ctx));
    }

    @Test
    public void editChangedReturns33UnchangedCanceled() {
        String fid = Geonotes.note(ctx, "Hydrant", 1, 2, 1000L);
        ObrovexActivity unchanged = edit(fid);
        assertEquals("Hydrant", ((EditText) unchanged.findViewById(R.id.obrovex_name)).getText().toString());
        // Leaving an edit without changes gives RESULT_CANCELED.
        unchanged.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unchanged).getResultCode());

        ObrovexActivity changed = edit(fid);
        type(changed, R.id.obrovex_name, "Schieber");
        // The action bar's home item saves like the back button. A changed name yields 33, with
        // the fid and the new name as extras, and the store already holds the new name.
        shadowOf(changed).clickMenuItem(android.R.id.home);
        assertEquals(33, shadowOf(changed).getResultCode());
        Intent result = shadowOf(changed).getResultIntent();
        assertEquals(fid, result.getStringExtra("de.garverex.intent.extra.fid"));
        assertEquals("Schieber", result.getStringExtra("de.garverex.intent.extra.name"));
        assertEquals("Schieber", new ObrovexStore().findObrovex(ctx, Geonotes.APP, fid).getString("bezeichnung"));
    }

    @Test
    public void deleteNoteReturns34() {
        String fid = Geonotes.note(ctx, "Hydrant", 1, 2, 1000L);
        ObrovexActivity activity = edit(fid);
        Screens.clickMenu(activity, R.id.menu_obrovex_delete);
        // Deleting needs the dialog's positive button. Idling the looper afterwards runs the work
        // the click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(activity.isFinishing());
        // A deleted note yields 34, with its fid in the result intent.
        assertEquals(34, shadowOf(activity).getResultCode());
        assertEquals(fid, shadowOf(activity).getResultIntent().getStringExtra("de.garverex.intent.extra.fid"));
        assertFalse(new ObrovexStore().hasAnyObrovex(ctx));
    }

    @Test
    public void shareSendsSubjectAndText() {
        String fid = Geonotes.note(ctx, "Hydrant", 1, 2, 1000L);
        ObrovexActivity activity = edit(fid);
        type(activity, R.id.obrovex_description, "leaks");
        // Registering one text/plain ACTION_SEND handler in the shadow package manager lets the
        // share intent resolve.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        android.content.pm.ResolveInfo mail = new android.content.pm.ResolveInfo();
        mail.activityInfo = new android.content.pm.ActivityInfo();
        mail.activityInfo.packageName = "mail";
        mail.activityInfo.name = "mail.Send";
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(send, mail);

        Screens.clickMenu(activity, R.id.menu_obrovex_share);
        // The send intent is wrapped in a chooser and sits in its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The subject is the note string resource, a colon, a space and the name.
        assertEquals(ctx.getString(R.string.obrovex) + ": Hydrant", shared.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = shared.getStringExtra(Intent.EXTRA_TEXT);
        // The name follows a line break, and the description follows a blank line.
        assertTrue(text, text.contains("\nHydrant") && text.contains("\n\nleaks"));
    }

    @Test
    public void finishesWithoutResetLaunchGuard() throws Exception {
        // launchAllowed is a static field, set to true here by reflection. With it set and no
        // reset, an intent carrying only mode 1 finishes during setup.
        java.lang.reflect.Field guard = ObrovexActivity.class.getDeclaredField("launchAllowed");
        guard.setAccessible(true);
        guard.set(null, true);
        Intent intent = new Intent(ctx, ObrovexActivity.class).putExtra("de.garverex.intent.extra.mode", 1);
        assertTrue(Robolectric.buildActivity(ObrovexActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void voiceRecordStopPlayStopDelete() throws Exception {
        // The record-audio permission is granted before the screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ObrovexActivity activity = create("POINT (10 20)");
        type(activity, R.id.obrovex_name, "Hydrant");
        Button voice = activity.findViewById(R.id.obrovex_voice_button);

        voice.performClick(); // the new note is saved first, then the recorder runs
        assertEquals(ctx.getString(R.string.va_record_stop), voice.getText().toString());
        Feature note = store.getLatestObrovex(ctx, Geonotes.APP).next();
        // The audio file's path is derived from the podcasts directory "geonotes" and the saved
        // note.
        File file = new File(ObrovexStore.getAudioPath(FileNames.getPodcastsDir(ctx, "geonotes"), note));
        Files.write(file.toPath(), new byte[16]); // the shadow recorder writes no file
        // The registered media info gives the file a duration of 2000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));

        voice.performClick(); // stop: the file is stored, its length shown
        assertEquals(file.getName(), store.findObrovex(ctx, Geonotes.APP, note.getID()).getString("sprachdatei"));
        // The 2000 ms duration is shown as "00:02".
        assertEquals("00:02", ((TextView) activity.findViewById(R.id.obrovex_voice_time)).getText().toString());
        voice.performClick(); // play: the progress bar follows the player
        assertEquals(ctx.getString(R.string.va_play_stop), voice.getText().toString());
        // The progress bar takes its maximum from the player's duration. This happens on another
        // thread, so the test waits for the maximum to reach 2000.
        Screens.await(() -> ((ProgressBar) activity.findViewById(R.id.obrovex_voice_playback)).getMax() == 2000);
        voice.performClick(); // stop playing
        // After playback stops, the label reads record start again, yet with a stored file the
        // next click plays, which the loop below relies on.
        assertEquals(ctx.getString(R.string.va_record_start), voice.getText().toString());
        // play, then stop at once: the progress threads meet a released player
        List<Throwable> uncaught = new java.util.concurrent.CopyOnWriteArrayList<>();
        // The default handler is swapped so that exceptions thrown on the progress threads are
        // collected instead of lost. It is restored before the assertions, so a failing assertion
        // cannot leave it in place.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        // Forty play and stop pairs give the progress threads many chances to touch a player that
        // was already released.
        for (int i = 0; i < 40; i++) {
            voice.performClick();
            voice.performClick();
        }
        // The 300 ms pause lets the started progress threads run before the collected list is
        // read.
        Thread.sleep(300);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        // "[]" means no thread threw anything.
        assertEquals("[]", uncaught.toString());
        assertEquals(ctx.getString(R.string.va_record_start), voice.getText().toString());

        activity.findViewById(R.id.obrovex_voice_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(file.exists());
        // After the delete, the audio attribute "sprachdatei" of the stored note is empty.
        assertTrue(android.text.TextUtils.isEmpty(store.findObrovex(ctx, Geonotes.APP, note.getID()).getString("sprachdatei")));
    }

    LinearLayout photos(Activity activity) {
        return activity.findViewById(R.id.obrovex_photos_list);
    }

    /** Camera button → the camera screen takes a shot → its result goes back to the editor (request 40). */
    String shoot(ObrovexActivity activity) throws Exception {
        // The camera feature has to be present; without it the click only shows a toast, as
        // captureWithoutCameraRefuses shows.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        activity.findViewById(R.id.obrovex_photo_from_camera).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The camera screen is built from the editor's own intent, so the shot goes to the
        // EXTRA_OUTPUT uri the editor chose.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        camera.findViewById(R.id.switchCameraButton).performClick();
        PictureShots.deliver((CameraView) camera.findViewById(R.id.cameraView), Geonotes.jpeg());
        // The camera screen finishes by itself once the delivered JPEG is handled, and the test
        // polls for that.
        Screens.await(camera::isFinishing);
        // The camera's own result code and intent are passed to the editor as the reply to its
        // request.
        shadowOf(activity).receiveResult(intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        // The returned file name is the last path segment of the output uri.
        return ((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
    }

    @Test
    public void cameraShotAddsThumbnailAndPhotoRow() throws Exception {
        String fid = Geonotes.note(ctx, "Hydrant", 1, 2, 1000L);
        ObrovexActivity activity = edit(fid);
        String name = shoot(activity);

        // The stored file name follows the pattern so_gn_foto-filename-, digits, AtMobile.jpg.
        assertTrue(name, name.matches("so_gn_foto-filename-\\d+AtMobile\\.jpg"));
        assertEquals(List.of(name), store.listFotoFilesForObrovex(ctx, Geonotes.APP, fid));
        assertEquals(1, photos(activity).getChildCount());
    }

    @Test
    public void captureWithoutCameraRefuses() {
        ObrovexActivity activity = edit(Geonotes.note(ctx, "Hydrant", 1, 2, 1000L));
        activity.findViewById(R.id.obrovex_photo_from_camera).performClick();
        assertEquals(ctx.getString(R.string.no_camera_feature), ShadowToast.getTextOfLatestToast());
        // No camera feature means no activity is started at all.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cameraCancelDeletesPhotoRow() {
        String fid = Geonotes.note(ctx, "Hydrant", 1, 2, 1000L);
        ObrovexActivity activity = edit(fid);
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        activity.findViewById(R.id.obrovex_photo_from_camera).performClick();
        // A photo entry exists as soon as the camera is started, before any shot arrives.
        assertEquals(1, store.listFotoFilesForObrovex(ctx, Geonotes.APP, fid).size());
        // Cancelling with null data removes that entry again.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(store.listFotoFilesForObrovex(ctx, Geonotes.APP, fid).isEmpty());
    }

    @Test
    public void galleryPickIsCopiedIntoGeonotes() throws Exception {
        byte[] jpeg = Geonotes.jpeg();
        Uri picked = Geonotes.galleryImage(ctx, jpeg);
        // READ_MEDIA_IMAGES is granted so the gallery pick can be read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        String fid = Geonotes.note(ctx, "Hydrant", 1, 2, 1000L);
        ObrovexActivity activity = edit(fid);

        activity.findViewById(R.id.obrovex_photo_from_gallery).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        List<String> names = store.listFotoFilesForObrovex(ctx, Geonotes.APP, fid);
        assertEquals(1, names.size());
        // The picked image is copied into the pictures directory "geonotes" byte for byte, under
        // the name the store lists.
        assertArrayEquals(jpeg, Files.readAllBytes(new File(FileNames.getPicturesDir(ctx, "geonotes"), names.get(0)).toPath()));
        assertEquals(1, photos(activity).getChildCount());
    }

    @Test
    public void galleryPickWithoutFilePathAddsNoPhoto() throws Exception {
        // a media row without a file path (DATA column)
        Robolectric.setupContentProvider(mediastore.DownloadsProvider.class, "media");
        // The media row gets only a relative path and a display name, so it has no DATA file path.
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, "pick.jpg");
        Uri picked = ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        String fid = Geonotes.note(ctx, "Hydrant", 1, 2, 1000L);
        ObrovexActivity activity = edit(fid);

        activity.findViewById(R.id.obrovex_photo_from_gallery).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        // Such a pick adds neither a stored photo name nor a row.
        assertTrue(store.listFotoFilesForObrovex(ctx, Geonotes.APP, fid).isEmpty());
        assertEquals(0, photos(activity).getChildCount());
    }

    @Test
    public void photoTapViewsTempCopyDeleteRemovesFile() throws Exception {
        String fid = Geonotes.note(ctx, "Hydrant", 1, 2, 1000L);
        ObrovexActivity activity = edit(fid);
        String name = shoot(activity);
        File file = new File(FileNames.getPicturesDir(ctx, "geonotes"), name);

        // Tapping the thumbnail starts ACTION_VIEW for image/jpeg. The content behind its uri
        // reads the same bytes as the stored file.
        photos(activity).getChildAt(0).findViewById(R.id.obrovex_photo_image).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/jpeg", view.getType());
        try (java.io.InputStream in = ctx.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
        }

        photos(activity).getChildAt(0).findViewById(R.id.obrovex_photo_delete).performClick();
        // Deleting a photo is confirmed with the positive button, and idling runs the work posted
        // after it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, photos(activity).getChildCount());
        // The confirmed delete removes the picture file, the row and the stored name.
        assertFalse(file.exists());
        assertTrue(store.listFotoFilesForObrovex(ctx, Geonotes.APP, fid).isEmpty());
    }
}
