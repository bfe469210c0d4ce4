/*
 * Binds the toggle_button layout: a ConstraintLayout root containing a ToggleImageButton, title,
 * subtitle and detail texts, and an icon. bind resolves each child by ID and checks it for null.
 * It either builds a binding with all fields set or throws a NullPointerException carrying the
 * resource name of the first missing view. Only the three-argument inflate is provided, so callers
 * always state a parent and whether to attach.
 */
package app.binding;


import de.garverex.android.map.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import de.garverex.android.applib.ui.widget.ToggleImageButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ToggleButtonBinding implements ViewBinding {
    private final ConstraintLayout rootView;

    public final ToggleImageButton toggleButton;

    public final ConstraintLayout container;

    public final TextView titleText;

    public final TextView subtitleText;

    public final TextView detailText;

    public final ImageView icon;

    private ToggleButtonBinding(
            ConstraintLayout rootView,
            ToggleImageButton toggleButton,
            ConstraintLayout container,
            TextView titleText,
            TextView subtitleText,
            TextView detailText,
            ImageView icon) {
        this.rootView = rootView;
        this.toggleButton = toggleButton;
        this.container = container;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.detailText = detailText;
        this.icon = icon;
    }

    @Override

    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static ToggleButtonBinding inflate(
            LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The inflater never attaches; doing it via addView below means attachToParent true
        // requires a non-null parent.
        View root = inflater.inflate(R.layout.toggle_button, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ToggleButtonBinding bind(View rootView) {

        // Updated just before every lookup, so after a break it names the view that was not found.
        int id;
        missingId:
        {
            id = R.id.toggleButton;
            // The cast fails with ClassCastException if the view under this ID is not a
            // ToggleImageButton.
            ToggleImageButton toggleButton = (ToggleImageButton) ViewBindings.findChildViewById(rootView, id);
            if (toggleButton == null) {
                break missingId;
            }

            // container is the root itself rather than a looked-up child, so it is the same object
            // getRoot() returns and needs no null check.
            ConstraintLayout container = (ConstraintLayout) rootView;

            // The text and icon views use toggle-prefixed IDs, while the fields drop the prefix.
            id = R.id.toggleTitleText;
            TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            id = R.id.toggleSubtitleText;
            TextView subtitleText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (subtitleText == null) {
                break missingId;
            }

            id = R.id.toggleDetailText;
            TextView detailText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (detailText == null) {
                break missingId;
            }

            id = R.id.toggleIcon;
            ImageView icon = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (icon == null) {
                break missingId;
            }

            return new ToggleButtonBinding(
                    (ConstraintLayout) rootView,
                    toggleButton,
                    container,
                    titleText,
                    subtitleText,
                    detailText,
                    icon);
        }
        // Reached only by a break; e.g. a missing icon leaves id as R.id.toggleIcon, whose name
        // ends the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
