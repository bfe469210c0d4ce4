/*
 * Camera screen that takes one photo, writes it to a content Uri that the caller passes in the
 * "output" extra, and returns that Uri as the activity result. onCreate inflates the binding,
 * reads the Uri, and wires CameraView callbacks and button clicks. A picture flows from
 * takePicture to onPictureTaken and then savePicture, which renders it to a temp file in the cache
 * directory. writePictureToOutput then copies that file into the Uri's stream, sets the result and
 * finishes. The binding, facing flag, flash mode and output Uri form the state shared by these
 * callbacks.
 */
package de.garverex.android.applib.ui;


import de.garverex.android.map.R;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.binding.CameraBinding;
import logging.Logger;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;

import kotlin.NoWhenBranchMatchedException;
import kotlin.ResultKt;

import kotlin.collections.CollectionsKt;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

public final class CameraActivity extends AppCompatActivity {

    /**
     * Stays null until onCreate inflates it; every helper checks it first and throws if it is
     * still unset.
     */
    private CameraBinding binding;
    /**
     * False means the back camera, so the first toggle switches to the front one.
     */
    private boolean useFrontCamera = false;
    /**
     * Set by readOutputUri before any listener exists; savePicture cancels if it is still null.
     */
    private Uri outputUri;
    /**
     * Records the mode last applied by cycleFlash, starting at OFF; the camera itself is only
     * updated through applyFlash.
     */
    private Flash flashMode = Flash.OFF;

    /**
     * Animates from the view's current rotation to the target over 300 ms, easing in and out.
     */
    private final void animateRotation(View view, float toRotation) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "rotation", view.getRotation(), toRotation);
        anim.setDuration(300);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.start();
    }

    private final void setupListeners() {
        CameraBinding binding = this.binding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            binding = null;
        }
        CameraView cc = binding.cameraView;
        // Ties opening and closing the camera to this activity's lifecycle.
        cc.setLifecycleOwner(this);
        cc.addCameraListener(new com.otaliastudios.cameraview.CameraListener() {
            @Override
            public void onOrientationChanged(int orientation) {
                // The anonymous listener reaches the activity's private members through the public
                // static bridges below.
                CameraActivity.onOrientationChanged(CameraActivity.this, orientation);
            }

            @Override
            public void onPictureTaken(PictureResult result) {
                Intrinsics.checkNotNullParameter(result, "result");
                CameraActivity.onPictureTaken(CameraActivity.this, result);
            }

            @Override
            public void onZoomChanged(float newValue, float[] bounds, PointF[] fingers) {
                Intrinsics.checkNotNullParameter(bounds, "bounds");
                final CameraBinding binding = CameraActivity.getBinding(CameraActivity.this);
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                }
                TextView timerText = binding.timerText;
                // Zoom above zero is shown as one plus the value, so 0.5 reads "x 1.5" in
                // timerText; exactly zero hides the text.
                if (newValue > 0) {
                    timerText.setText(String.format(Locale.getDefault(), "x %.1f", newValue + 1));
                    timerText.setVisibility(View.VISIBLE);
                } else {
                    timerText.setVisibility(View.GONE);
                }
            }

            // While focusing, the indicator shows a neutral mark at the point; when focus ends, it
            // shows the success or failure result there.
            @Override
            public void onAutoFocusStart(PointF point) {
                Intrinsics.checkNotNullParameter(point, "point");
                final CameraBinding binding = CameraActivity.getBinding(CameraActivity.this);
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                }
                binding.focusIndicator.showNeutral(point);
            }

            @Override
            public void onAutoFocusEnd(boolean success, PointF point) {
                Intrinsics.checkNotNullParameter(point, "point");
                final CameraBinding binding = CameraActivity.getBinding(CameraActivity.this);
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                }
                binding.focusIndicator.showFocus(success, point);
            }
        });
        CameraActivity activity = this;
        CameraBinding b1 = this.binding;
        if (b1 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            b1=null;
        }
        // The wiring is crossed against the button names: switchCameraButton takes a picture,
        // flashButton toggles facing, galleryButton cycles flash, and captureButton cancels.
        b1.switchCameraButton.setOnClickListener(view -> onShutterClick(activity, view));
        CameraBinding b2 = this.binding;
        if (b2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            b2=null;
        }
        b2.flashButton.setOnClickListener((view) -> onSwitchCameraClick(activity,view));
        CameraBinding b3 = this.binding;
        if (b3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            b3=null;
        }
        b3.galleryButton.setOnClickListener((view) -> onFlashClick(activity,view));
        CameraBinding b4 = this.binding;
        if (b4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        } else {
            binding = b4;
        }
        binding.captureButton.setOnClickListener(view -> onCancelClick(activity,view));
    }

    /**
     * Cancels without any data intent, so the caller receives no Uri.
     */
    private static final void onCancelClick(CameraActivity activity, View it) {
        activity.setResult(RESULT_CANCELED);
        activity.finish();
    }

    private static final void onFlashClick(CameraActivity activity, View it) {
        activity.cycleFlash();
    }

    private static final void onSwitchCameraClick(CameraActivity activity, View it) {
        activity.toggleFacing();
    }

    /**
     * Only starts the capture; the image arrives later through onPictureTaken.
     */
    private static final void onShutterClick(CameraActivity activity, View it) {
        CameraBinding binding = activity.binding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            binding = null;
        }
        binding.cameraView.takePicture();
    }

    private final void readOutputUri() {
        // API 33 added the typed getParcelableExtra; older versions need the untyped call and a
        // cast.
        if (Build.VERSION.SDK_INT >= 33) {
            outputUri = getIntent().getParcelableExtra("output", Uri.class);
        } else {
            outputUri = (Uri) getIntent().getParcelableExtra("output");
        }
        // finish() does not return here, so onCreate still goes on to setupListeners after a
        // missing Uri.
        if (outputUri == null) {
            Toast.makeText(this, "Fehler: URI ist null", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private final void rotateButtons(int orientation) {
        float target;
        // Maps device orientation in degrees to a button rotation with the opposite sign for the
        // side positions: 90 gives -90, 270 gives 90, and 0, 180 or any other value gives 0.
        switch (orientation) {
            case 0:
                target = 0;
                break;
            case 90:
                target = -90;
                break;
            case 180:
                target = 0;
                break;
            case 270:
                target = 90;
                break;
            default:
                target = 0;
        }
        CameraBinding binding = this.binding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        }

        // All four buttons get the same target and animate together.
        Iterable myArray =
        CollectionsKt.mutableListOf(new ImageButton[]{binding.captureButton, binding.galleryButton, binding.flashButton, binding.switchCameraButton});

        Iterator iterator = myArray.iterator();
        while (iterator.hasNext()) {
            Object next = iterator.next();
            Intrinsics.checkNotNull((ImageButton) next);
            animateRotation((ImageButton) next, target);
        }
    }

    /**
     * With no Uri, or when the resolver returns no stream, it cancels with result 0
     * (RESULT_CANCELED) and finishes before the picture is written anywhere.
     */
    private final void savePicture(PictureResult result) {
        try {
            if (this.outputUri == null) {
                setResult(0);
                finish();
                return;
            }
            OutputStream outputStream = getContentResolver().openOutputStream(this.outputUri);

            if (outputStream == null) {
                setResult(0);
                finish();
                return;
            }
            // Renders the picture into a new temp_image*.jpg in the cache directory; the callback
            // then copies it into the output stream and sets the result.
            CameraActivity activity = this;
            Uri fileUri = outputUri;
            result.toFile(File.createTempFile("temp_image", ".jpg", activity.getCacheDir()), file ->
                            writePictureToOutput(activity, outputStream, fileUri, file));
        } catch (Throwable thrown) {
            // IOException from openOutputStream or createTempFile leaves unchecked through
            // sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Each call flips the flag and pushes the matching facing to the camera, alternating BACK and
     * FRONT.
     */
    private final void toggleFacing() {
        useFrontCamera = !useFrontCamera;
        CameraBinding binding = this.binding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        }
        CameraView cc = binding.cameraView;
        cc.setFacing(this.useFrontCamera ? Facing.FRONT : Facing.BACK);
    }

    /**
     * Cycles OFF, ON, AUTO, TORCH and back to OFF. From the initial OFF, three clicks leave TORCH
     * and a fourth returns to OFF. Icon and camera are updated before flashMode is stored.
     */
    private final void cycleFlash() {
        Flash nextMode;

        switch (flashMode) {
            case OFF:
                nextMode = Flash.ON;
                applyFlash(R.drawable.flash_on_icon, nextMode);
                break;
            case ON:
                nextMode = Flash.AUTO;
                applyFlash(R.drawable.flash_auto_icon, nextMode);
                break;
            case AUTO:
                nextMode = Flash.TORCH;
                applyFlash(R.drawable.flash_torch_icon, nextMode);
                break;
            case TORCH:
                nextMode = Flash.OFF;
                applyFlash(R.drawable.flash_off_icon, nextMode);
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        flashMode = nextMode;
    }

    /**
     * The flash icon is set on galleryButton, the button whose click cycles flash.
     */
    private final void applyFlash(int resId, Flash mode) {
        CameraBinding binding = this.binding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        }
        binding.galleryButton.setImageResource(resId);
        if (this.binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        }
        binding.cameraView.setFlash(mode);
    }

    /**
     * The binding must exist before setContentView and setupListeners use it, and readOutputUri
     * runs before the listeners so the Uri is in place before any capture.
     */
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        binding = CameraBinding.inflate(getLayoutInflater());
        CameraBinding binding = this.binding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        }
        setContentView(binding.getRoot());
        readOutputUri();
        setupListeners();
    }

    /**
     * Public static bridges let the anonymous CameraListener call the private methods.
     */
    public static final void onPictureTaken(CameraActivity activity, PictureResult result) {
        activity.savePicture(result);
    }

    public static final void onOrientationChanged(CameraActivity activity, int orientation) {

        activity.rotateButtons(orientation);
    }

    /**
     * Returns the field as is, so callers get null before onCreate and must check it.
     */
    public static final CameraBinding getBinding(CameraActivity activity) {
        return activity.binding;
    }

    /**
     * Runs as the toFile callback. It copies the temp file into the caller's stream and sets the
     * result with the Uri as data. It then closes the stream and finishes.
     */
    private static final void writePictureToOutput(CameraActivity activity, OutputStream stream, Uri uri, File file) {
        try {
            Object outcome;
            Intent resultIntent = new Intent();
            resultIntent.setData(uri);
            FileInputStream inputStream = null;
            try {
                // Stays RESULT_CANCELED if no file was produced; that path is not logged as a
                // failure.
                int resultCode = RESULT_CANCELED;
                
                if (file != null) {
                   inputStream = new FileInputStream(new File(file.getPath()));
                    try {
                        // Copies through an 8192-byte buffer.
                        kotlin.io.ByteStreamsKt.copyTo(inputStream, stream, 8192);
                    } catch (Throwable t1) {
                        // On a copy failure the input stream is closed with the original error
                        // kept as the cause, then the error is rethrown so the outer catch turns
                        // it into a failure outcome.
                        try {
                            throw t1;
                        } catch (Throwable t2) {
                            kotlin.io.CloseableKt.closeFinally(inputStream, t1);
                            throw t2;
                        }
                    }
                    kotlin.io.CloseableKt.closeFinally(inputStream, (Throwable) null);
                    resultCode = RESULT_OK;
                }
                // outcome holds the boxed result code on the normal path and the object made by
                // createFailure on the error path.
                outcome = (resultCode);
            } catch (Throwable t) {
                outcome = (kotlin.ResultKt.createFailure(t));
            }
            int code;
            // A failure is logged and downgraded to RESULT_CANCELED; otherwise the stored code,
            // RESULT_OK after a full copy, is used.
            Throwable failure = ResultCalls.exceptionOrNull(outcome);
            if (failure != null) {
                Logger.error(failure);
                code = RESULT_CANCELED;
            } else {
                code = ((Number) outcome).intValue();
            }
            // The Uri goes back as data even on cancel.
            activity.setResult(code, resultIntent);
            // If closing throws, finish is skipped and the error is rethrown unchecked.
            stream.close();
            activity.finish();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged; the return type
        // only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }


}
