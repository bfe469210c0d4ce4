/*
 * Holds the expanded flag and a component-ID hint for a view that implements Expandable, and saves
 * them to and restores them from a Bundle. The constructor casts the component to View, so a
 * non-View implementation fails with a ClassCastException. A restore that finds the view expanded
 * tells a CoordinatorLayout parent to update the views that depend on it.
 */
package app.view.expand;

import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public final class ExpandableStateHelper {
    private final View view;
    private boolean expanded = false;
    private int expandedComponentIdHint = 0;

    public ExpandableStateHelper(Expandable component) {
        view = (View) component;
    }

    private void updateParentLayout() {
        ViewParent parent = view.getParent();

        if (parent instanceof CoordinatorLayout)
            ((CoordinatorLayout) parent).dispatchDependentViewsChanged(view);
    }

    public int getExpandedComponentIdHint() {
        return expandedComponentIdHint;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void onRestoreInstanceState(Bundle bundle) {
        // Keys match those written by onSaveInstanceState; missing keys fall back to collapsed and
        // a hint of 0.
        expanded = bundle.getBoolean("expanded", false);
        expandedComponentIdHint = bundle.getInt("expandedComponentIdHint", 0);

        // Only the expanded case notifies the parent; a restored collapsed state leaves dependent
        // views untouched.
        if (expanded)
            updateParentLayout();
    }

    public Bundle onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("expanded", expanded);
        bundle.putInt("expandedComponentIdHint", expandedComponentIdHint);
        return bundle;
    }

    public void setExpandedComponentIdHint(int viewId) {
        expandedComponentIdHint = viewId;
    }
}
