/*
 * Tests the photo page of the survey data screen for one point row. Each test builds the survey
 * tables plus a photo table, opens SurveyDataActivity on page 1, and drives the tab's toolbar, its
 * list rows and the screens it starts (camera, gallery pick, viewer) with Robolectric. The results
 * of those screens go back to the tab through answer. Checks read the photo table and the photo
 * files directly.
 */
package de.garverex.android.map.survey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.feature.FeatureIterator;
import app.survey.SurveyConfig;
import app.util.PhotoCache;

import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureShots;

import de.garverex.android.applib.ui.CameraActivity;
import de.garverex.android.applib.ui.FileDataViewerActivity;
import de.garverex.android.feature.Feature;
import de.garverex.android.map.R;
import de.garverex.android.map.geonotes.Geonotes;
import de.garverex.android.map.geonotes.Screens;
import de.garverex.android.map.ui.ServerScreenTest;
import de.garverex.android.map.ui.survey.PhotoDataFragment;
import de.garverex.android.map.ui.survey.SurveyDataActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The photo page of the survey data screen (AttachmentListFragment): camera, gallery, selection, delete, viewer. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttachmentTabTest extends ServerScreenTest {

    /**
     * Photo table; its rows link to the point through fid_vmpunkt.
     */
    static final String PHOTOS = "so_vm_punkte_foto";

    final Context ctx = RuntimeEnvironment.getApplication();
    SurveyFixture data;
    String point;
    SurveyDataActivity activity;
    PhotoDataFragment tab;

    @Before
    public void tables() throws Exception {
        data = new SurveyFixture(ctx).tables();
        // The columns of the photo table: file name, point link, label, remark, file date and
        // creator.
        data.store.createFeatureStore(ctx, SurveyFixture.schema(PHOTOS, "filename", String.class, "fid_vmpunkt", Integer.class,
                "bezeichnung", String.class, "bemerkung", String.class, "filedate", Date.class, "user_created", String.class));
        // the survey's login, on the server stand-in
        android.preference.PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("de.riwa.con_server_key", server.url()).commit();
        // The point row whose id every photo row here links to.
        point = data.point("7", "alt", false);
    }

    /** The survey data screen of the point, on its photo page. */
    void open() {
        activity = SurveyDataActivityTest.open(point);
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(1);
        // Waits for the page's loading before its fragments are searched.
        SurveyDataActivityTest.loaded();
        // The pager creates the fragment, so it is looked up among the activity's fragments; the
        // last match wins.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PhotoDataFragment) {
                tab = (PhotoDataFragment) f;
            }
        }
    }

    MenuItem item(int id) {
        // The menu items are on the tab's own top toolbar, not in the activity's options menu.
        return ((Toolbar) tab.requireView().findViewById(R.id.toolbar_top_menu)).getMenu().findItem(id);
    }

    void press(int id) {
        ((Toolbar) tab.requireView().findViewById(R.id.toolbar_top_menu)).getMenu().performIdentifierAction(id, 0);
    }

    RecyclerView rows() {
        RecyclerView list = tab.requireView().findViewById(R.id.file_list);
        // Measured and laid out at 480 by 800 by hand so the recycler binds rows for
        // findViewHolderForAdapterPosition.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** The list's row at the position, scrolled into view. */
    android.view.View row(int position) {
        rows().scrollToPosition(position);
        // rows() runs again so the layout happens after scrolling and the holder exists.
        return rows().findViewHolderForAdapterPosition(position).itemView;
    }

    /** The intent as another screen gets it on a device: its features are copies, not the tab's own rows. */
    static Intent parceled(Intent intent) {
        // Write and read back, so the copy holds new objects built from the parcel.
        android.os.Parcel parcel = android.os.Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /** Hands the result of the screen the tab started back to the tab. */
    void answer(Intent started, int code, Intent result) {
        shadowOf(activity).receiveResult(started, code, result);
        // Waits for the work started by the result before the test reads the tab.
        SurveyDataActivityTest.loaded();
    }

    List<Feature> photos() {
        List<Feature> rows = new ArrayList<>();
        // Ordered by _id, so the last row is the newest insert.
        FeatureIterator it = data.store.queryFeatures(ctx, PHOTOS, app.survey.SurveyManager.photoColumns, null, "_id");
        while (it.hasNext()) {
            rows.add(it.next());
        }
        return rows;
    }

    static File photoFile(Feature photo) {
        SurveyConfig c = SurveyConfig.getInstance();
        // Local photos lie in the photo dir of the non-synchronized path, under the cache key.
        return new File(PhotoCache.getPhotoDir(RuntimeEnvironment.getApplication(), c.getNonSynchronizedPath(), c.getCacheKey()),
                photo.getString("filename"));
    }

    String shoot(byte[] jpeg) throws Exception {
        press(R.id.menu_camera);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        CameraActivity shot = Robolectric.buildActivity(CameraActivity.class, camera).setup().get();
        shot.findViewById(R.id.switchCameraButton).performClick();
        // Hands the JPEG to the camera view as its picture.
        PictureShots.deliver((CameraView) shot.findViewById(R.id.cameraView), jpeg);
        Screens.await(shot::isFinishing);
        answer(camera, shadowOf(shot).getResultCode(), shadowOf(shot).getResultIntent());
        // File name of the newest photo row, the one this shot added.
        return photos().get(photos().size() - 1).getString("filename");
    }

    @Test
    public void cameraShotBecomesNamedAttachment() throws Exception {
        open();
        byte[] jpeg = Geonotes.jpeg();
        shoot(jpeg);

        List<Feature> photos = photos();
        assertEquals(1, photos.size());
        // The name is built from the table, the column and the row id, for example
        // so_vm_punkte_foto-filename-1.jpg for row 1.
        assertEquals(PHOTOS + "-filename-" + photos.get(0).getID() + ".jpg", photos.get(0).getString("filename"));
        assertEquals(point, String.valueOf(photos.get(0).getAttribute("fid_vmpunkt")));
        assertArrayEquals(jpeg, Files.readAllBytes(photoFile(photos.get(0)).toPath()));
        assertEquals(1, rows().getAdapter().getItemCount());
        // the new photo is shown in the viewer
        assertEquals(FileDataViewerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cameraOkWithoutShotOpensNoViewer() throws Exception {
        open();
        press(R.id.menu_camera);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        // OK without data adds no row and starts no viewer.
        answer(camera, Activity.RESULT_OK, null);

        assertTrue(photos().isEmpty());
        assertEquals(0, rows().getAdapter().getItemCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void galleryPickBecomesAttachment() throws Exception {
        byte[] jpeg = Geonotes.jpeg();
        android.net.Uri picked = Geonotes.galleryImage(ctx, jpeg);
        // Read access to images is granted before the gallery menu is used.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        open();
        press(R.id.menu_gallery);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        answer(pick, Activity.RESULT_OK, new Intent().setData(picked));

        List<Feature> photos = photos();
        assertEquals(1, photos.size());
        assertArrayEquals(jpeg, Files.readAllBytes(photoFile(photos.get(0)).toPath()));
    }

    @Test
    public void toggleEnablesDeleteThenDeletesRowAndFile() throws Exception {
        open();
        shoot(Geonotes.jpeg());
        File file = photoFile(photos().get(0));
        // Delete starts disabled while nothing is selected.
        assertFalse(item(R.id.menu_delete).isEnabled());

        row(0).findViewById(R.id.toggleButton).performClick();
        SurveyDataActivityTest.loaded();
        assertTrue(item(R.id.menu_delete).isEnabled());
        press(R.id.menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SurveyDataActivityTest.loaded();

        assertTrue(photos().isEmpty());
        // Deleting removes both the row and its file.
        assertFalse(file.exists());
        assertEquals(0, rows().getAdapter().getItemCount());
    }

    @Test
    public void selectAllEnablesDelete() throws Exception {
        open();
        shoot(Geonotes.jpeg());
        shoot(Geonotes.jpeg());
        rows();

        // A tap on the selection counter selects every row, giving 2/2.
        tab.requireView().findViewById(R.id.selection_count).performClick();
        SurveyDataActivityTest.loaded();

        assertEquals("2/2", ((android.widget.TextView) tab.requireView().findViewById(R.id.selection_count)).getText().toString());
        assertTrue(item(R.id.menu_delete).isEnabled());
    }

    @Test
    public void readOnlyRowsKeptAndReported() throws Exception {
        // a synced photo (read-only) beside a local one: delete is offered, the synced one is kept
        String synced = data.row(PHOTOS, "filename", PHOTOS + "-filename-901.jpg", "fid_vmpunkt", Integer.valueOf(point));
        // An _extid marks the row as synced.
        data.store.updateFeatureRow(ctx, PHOTOS, Integer.parseInt(synced), SurveyFixture.map("_extid", 901L), false);
        data.row(PHOTOS, "filename", PHOTOS + "-filename-902.jpg", "fid_vmpunkt", Integer.valueOf(point));
        open();

        row(0).findViewById(R.id.toggleButton).performClick();
        row(1).findViewById(R.id.toggleButton).performClick();
        SurveyDataActivityTest.loaded();
        press(R.id.menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SurveyDataActivityTest.loaded();

        android.widget.TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The dialog reports the one file that was kept.
        assertEquals(ctx.getResources().getQuantityString(R.plurals.files_not_deletable, 1, 1), message.getText().toString());
        assertEquals(1, photos().size());
        assertEquals(901L, ((Number) photos().get(0).getAttribute("_extid")).longValue());
    }

    @Test
    public void viewerStartsAtRowAndItsInfoIsSaved() throws Exception {
        open();
        shoot(Geonotes.jpeg());
        // Takes the viewer intent started by the shot off the queue, so the next one comes from
        // the row tap.
        shadowOf(activity).getNextStartedActivity(); // the viewer opened after the shot

        row(0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        FileDataViewerActivity viewer = Robolectric.buildActivity(FileDataViewerActivity.class, parceled(started)).setup().get();
        // The viewer opens at the tapped row, its only photo.
        assertEquals("1/1", ((android.widget.TextView) viewer.findViewById(R.id.pagerStatusText)).getText().toString());
        ((EditText) viewer.findViewById(R.id.searchInput)).setText("Schacht Nord");
        // Back ends with OK, and its result carries the edited text, which the tab saves as
        // bezeichnung.
        viewer.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        answer(started, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());

        assertEquals("Schacht Nord", photos().get(0).getString("bezeichnung"));
    }

    /** Legacy graphics: the native BitmapFactory of the test runtime creates the missing file it is asked to decode. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void viewerFetchesMissingSyncedPhotoFromServer() throws Exception {
        String name = PHOTOS + "-filename-900.jpg";
        byte[] jpeg = Geonotes.jpeg();
        server.addModule("demo", 0, "Vermessung", false, 1 << 20); // the tab's upload module id
        server.putFile(0, SurveyConfig.getInstance().getLayerId(), "photos", name, jpeg);
        String id = data.row(PHOTOS, "filename", name, "fid_vmpunkt", Integer.valueOf(point));
        data.store.updateFeatureRow(ctx, PHOTOS, Integer.parseInt(id), SurveyFixture.map("_extid", 900L), false);
        open();
        // the viewer's cache dir, taken before its login stores the server's admin id (a part of the dir)
        SurveyConfig c = SurveyConfig.getInstance();
        // Fetched files go to the server image cache path, not to the local photos' path.
        File fetched = new File(PhotoCache.getPhotoDir(ctx, c.getServerImageCachePath(), c.getCacheKey()), name);

        row(0).performClick();
        Robolectric.buildActivity(FileDataViewerActivity.class, parceled(shadowOf(activity).getNextStartedActivity())).setup();
        // The download runs in the background; the wait ends once the full byte count has arrived.
        Screens.await(() -> fetched.length() == jpeg.length);
        assertArrayEquals(jpeg, Files.readAllBytes(fetched.toPath()));
    }
}
