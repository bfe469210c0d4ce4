/*
 * Holds the camera screen's view tree: a FrameLayout root plus ten child views, namely the
 * CameraView preview, switch-camera, flash, capture and gallery image buttons, a focus indicator,
 * two guidelines, a timer text and the controls layout. inflate builds the tree from the camera
 * layout and passes it to bind. bind resolves each child by ID in a fixed order and either returns
 * a binding with every field non-null or throws naming the first missing ID. The fields never
 * change after construction, so callers read views straight from the binding instead of looking
 * them up again.
 */
package app.binding;


import de.garverex.android.map.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.otaliastudios.cameraview.CameraView;

import de.garverex.android.applib.ui.widget.CameraFocusIndicatorView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class CameraBinding implements ViewBinding {
    private final FrameLayout rootView;

    public final ImageButton switchCameraButton;

    public final ConstraintLayout controlsLayout;

    public final ImageButton flashButton;

    public final CameraView cameraView;

    public final ImageButton captureButton;

    public final ImageButton galleryButton;

    public final CameraFocusIndicatorView focusIndicator;

    public final Guideline startGuideline;

    public final Guideline endGuideline;

    public final TextView timerText;

    private CameraBinding(
            FrameLayout rootView,
            ImageButton switchCameraButton,
            ConstraintLayout controlsLayout,
            ImageButton flashButton,
            CameraView cameraView,
            ImageButton captureButton,
            ImageButton galleryButton,
            CameraFocusIndicatorView focusIndicator,
            Guideline startGuideline,
            Guideline endGuideline,
            TextView timerText) {
        this.rootView = rootView;
        this.switchCameraButton = switchCameraButton;
        this.controlsLayout = controlsLayout;
        this.flashButton = flashButton;
        this.cameraView = cameraView;
        this.captureButton = captureButton;
        this.galleryButton = galleryButton;
        this.focusIndicator = focusIndicator;
        this.startGuideline = startGuideline;
        this.endGuideline = endGuideline;
        this.timerText = timerText;
    }

    @Override

    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root gets no layout parameters from a container and is not
     * attached.
     */
    public static CameraBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static CameraBinding inflate(
            LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The inflater is always told not to attach; attaching happens next via addView, so a null
        // parent with attachToParent true fails with a NullPointerException there.
        View root = inflater.inflate(R.layout.camera, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static CameraBinding bind(View rootView) {

        // Holds the ID of the lookup in progress; because each assignment precedes its lookup, a
        // break leaves the failing ID here for the error message.
        int id;
        // The labeled block is a single exit for every failed lookup: any break skips straight to
        // the throw below, and only a run where all ten lookups succeed reaches the return.
        missingId:
        {
            id = R.id.switchCameraButton;
            // Each cast assumes the view with this ID has the declared type; a different widget
            // type raises ClassCastException rather than the missing-view error.
            ImageButton switchCameraButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (switchCameraButton == null) {
                break missingId;
            }

            id = R.id.controlsLayout;
            ConstraintLayout controlsLayout = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
            if (controlsLayout == null) {
                break missingId;
            }

            id = R.id.flashButton;
            ImageButton flashButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (flashButton == null) {
                break missingId;
            }

            id = R.id.cameraView;
            CameraView cameraView = (CameraView) ViewBindings.findChildViewById(rootView, id);
            if (cameraView == null) {
                break missingId;
            }

            id = R.id.captureButton;
            ImageButton captureButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (captureButton == null) {
                break missingId;
            }

            id = R.id.galleryButton;
            ImageButton galleryButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (galleryButton == null) {
                break missingId;
            }

            id = R.id.focusIndicator;
            CameraFocusIndicatorView focusIndicator =
                    (CameraFocusIndicatorView) ViewBindings.findChildViewById(rootView, id);
            if (focusIndicator == null) {
                break missingId;
            }

            id = R.id.startGuideline;
            Guideline startGuideline = (Guideline) ViewBindings.findChildViewById(rootView, id);
            if (startGuideline == null) {
                break missingId;
            }

            id = R.id.endGuideline;
            Guideline endGuideline = (Guideline) ViewBindings.findChildViewById(rootView, id);
            if (endGuideline == null) {
                break missingId;
            }

            id = R.id.timerText;
            TextView timerText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (timerText == null) {
                break missingId;
            }

            // Casting rootView to FrameLayout fails if the layout root is of another type.
            return new CameraBinding(
                    (FrameLayout) rootView,
                    switchCameraButton,
                    controlsLayout,
                    flashButton,
                    cameraView,
                    captureButton,
                    galleryButton,
                    focusIndicator,
                    startGuideline,
                    endGuideline,
                    timerText);
        }
        // getResourceName turns the numeric ID into its package:type/entry name so the message is
        // readable, e.g. ending in id/timerText when only the timer text is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
