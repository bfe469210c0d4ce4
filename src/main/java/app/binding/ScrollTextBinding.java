/*
 * Binds the scroll_text layout: a ConstraintLayout root holding a header text, a ScrollView and a
 * body text. inflate creates the tree and hands it to bind, which finds the three children in
 * order and throws a NullPointerException naming the first one absent. Only the three-argument
 * inflate exists here.
 */
package app.binding;


import de.garverex.android.map.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ScrollTextBinding implements ViewBinding {
    private final ConstraintLayout rootView;

    public final TextView headerText;

    public final ScrollView scrollView;

    public final TextView bodyText;

    public final ConstraintLayout contentLayout;

    private ScrollTextBinding(
            ConstraintLayout rootView,
            TextView headerText,
            ScrollView scrollView,
            TextView bodyText,
            ConstraintLayout contentLayout) {
        this.rootView = rootView;
        this.headerText = headerText;
        this.scrollView = scrollView;
        this.bodyText = bodyText;
        this.contentLayout = contentLayout;
    }

    @Override

    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static ScrollTextBinding inflate(
            LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Attachment is left to addView below, so parent must be non-null when attachToParent is
        // true.
        View root = inflater.inflate(R.layout.scroll_text, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ScrollTextBinding bind(View rootView) {

        // Assigned before each lookup so the throw reports the ID whose lookup returned null.
        int id;
        missingId:
        {
            id = R.id.headerText;
            TextView headerText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (headerText == null) {
                break missingId;
            }

            id = R.id.scrollView;
            ScrollView scrollView = (ScrollView) ViewBindings.findChildViewById(rootView, id);
            if (scrollView == null) {
                break missingId;
            }

            id = R.id.bodyText;
            TextView bodyText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (bodyText == null) {
                break missingId;
            }

            // contentLayout is not looked up by ID: it is the root view itself, so contentLayout
            // and getRoot() return the same object.
            ConstraintLayout contentLayout = (ConstraintLayout) rootView;

            return new ScrollTextBinding(
                    (ConstraintLayout) rootView, headerText, scrollView, bodyText, contentLayout);
        }
        // E.g. if bodyText is absent, id still holds R.id.bodyText here and the message ends with
        // that resource's name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
