/*
 * Tests CameraActivity started with an "output" Uri extra. A delivered picture is copied to that
 * Uri and returned with RESULT_OK. A missing Uri, or a click on the captureButton view, cancels
 * the activity. Each click on the galleryButton view advances the camera view's flash mode.
 */
package de.garverex.android.map.geonotes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureShots;
import com.otaliastudios.cameraview.controls.Flash;

import de.garverex.android.applib.ui.CameraActivity;
import de.garverex.android.map.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The camera screen as PhotoCache.startCameraCapture starts it (extra "output"). */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    final Context ctx = RuntimeEnvironment.getApplication();

    CameraActivity open(Uri output) {
        Intent intent = new Intent(ctx, CameraActivity.class);
        // A null output leaves the extra out entirely, which is the case
        // missingOutputUriCancelsAndCancelButtonCancels tests.
        if (output != null) {
            intent.putExtra("output", output);
        }
        return Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
    }

    @Test
    public void pictureIsCopiedToOutputUri() throws Exception {
        File target = new File(ctx.getCacheDir(), "shot.jpg");
        // A file Uri in the app cache, so the copied bytes can be read straight back from target.
        Uri uri = Uri.fromFile(target);
        CameraActivity activity = open(uri);
        // Seven arbitrary bytes, compared byte for byte with the file after the copy.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

        activity.findViewById(R.id.switchCameraButton).performClick();
        // Passes the bytes to the camera view as a taken picture, after the switchCameraButton
        // click.
        PictureShots.deliver((CameraView) activity.findViewById(R.id.cameraView), jpeg);
        // The copy finishes asynchronously, so the test waits until the activity is finishing
        // before checking the result.
        Screens.await(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result intent carries the same Uri as its data.
        assertEquals(uri, shadowOf(activity).getResultIntent().getData());
        assertArrayEquals(jpeg, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void missingOutputUriCancelsAndCancelButtonCancels() {
        CameraActivity noUri = open(null);
        // Without an output Uri the activity is already finishing after setup, with
        // RESULT_CANCELED.
        assertTrue(noUri.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noUri).getResultCode());

        CameraActivity activity = open(Uri.fromFile(new File(ctx.getCacheDir(), "x.jpg")));
        // In this activity a click on captureButton cancels and finishes at once.
        activity.findViewById(R.id.captureButton).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void flashCyclesOffOnAutoTorch() {
        CameraActivity activity = open(Uri.fromFile(new File(ctx.getCacheDir(), "x.jpg")));
        CameraView view = activity.findViewById(R.id.cameraView);
        // Four clicks must pass through ON, AUTO and TORCH and end at OFF, one full cycle.
        Flash[] expected = {Flash.ON, Flash.AUTO, Flash.TORCH, Flash.OFF};
        for (Flash flash : expected) {
            activity.findViewById(R.id.galleryButton).performClick();
            assertEquals(flash, view.getFlash());
        }
    }
}
