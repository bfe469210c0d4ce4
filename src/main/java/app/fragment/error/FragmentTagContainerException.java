/*
 * Fragment error for adding a fragment through a fragment tag into a container; the message names
 * both, and the container view group is kept in a field.
 */
package app.fragment.error;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public final class FragmentTagContainerException extends FragmentException {
    private final ViewGroup container;

    public FragmentTagContainerException(Fragment fragment, ViewGroup viewGroup) {
        super(fragment, "Attempting to use <fragment> tag to add fragment " + fragment + " to container " + viewGroup);

        container = viewGroup;
    }
}
