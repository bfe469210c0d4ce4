/*
 * Binds the toolbar_pager layout: a LinearLayout root holding a FullWidthActionMenuToolbar, title,
 * subtitle and status texts, a search EditText and a ViewPager. The inflate overloads create the
 * tree and delegate to bind. bind finds the six children in order and either returns a binding
 * with all fields non-null or throws on the first missing ID. Fields are final and set only by the
 * private constructor, so a binding always refers to the views it was bound to.
 */
package app.binding;


import de.garverex.android.map.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import de.garverex.android.applib.ui.widget.FullWidthActionMenuToolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ToolbarPagerBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final FullWidthActionMenuToolbar toolbar;

    public final TextView titleText;

    public final TextView subtitleText;

    public final TextView statusText;

    public final EditText searchInput;

    public final ViewPager pager;

    private ToolbarPagerBinding(
            LinearLayout rootView,
            FullWidthActionMenuToolbar toolbar,
            TextView titleText,
            TextView subtitleText,
            TextView statusText,
            EditText searchInput,
            ViewPager pager) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.statusText = statusText;
        this.searchInput = searchInput;
        this.pager = pager;
    }

    @Override

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * No parent: the root is neither attached nor given a container's layout parameters.
     */
    public static ToolbarPagerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ToolbarPagerBinding inflate(
            LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing false here and calling addView below keeps attachment in this method; a null
        // parent with attachToParent true fails at addView.
        View root = inflater.inflate(R.layout.toolbar_pager, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ToolbarPagerBinding bind(View rootView) {

        // Set before each lookup so the failing ID survives the break.
        int id;
        missingId:
        {
            id = R.id.toolbar;
            FullWidthActionMenuToolbar toolbar =
                    (FullWidthActionMenuToolbar) ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            // The three text views use pager-prefixed IDs; the field names drop the prefix.
            id = R.id.pagerTitleText;
            TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            id = R.id.pagerSubtitleText;
            TextView subtitleText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (subtitleText == null) {
                break missingId;
            }

            id = R.id.pagerStatusText;
            TextView statusText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }

            id = R.id.searchInput;
            EditText searchInput = (EditText) ViewBindings.findChildViewById(rootView, id);
            if (searchInput == null) {
                break missingId;
            }

            id = R.id.pager;
            ViewPager pager = (ViewPager) ViewBindings.findChildViewById(rootView, id);
            if (pager == null) {
                break missingId;
            }

            // The root cast throws ClassCastException if the layout root is not a LinearLayout.
            return new ToolbarPagerBinding(
                    (LinearLayout) rootView, toolbar, titleText, subtitleText, statusText, searchInput, pager);
        }
        // E.g. with no ViewPager in the layout, id is R.id.pager here and the message ends with
        // its resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
