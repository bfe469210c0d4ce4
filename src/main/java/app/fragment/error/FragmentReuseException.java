/*
 * Fragment error for a fragment being reused; the message joins the fragment's string form with
 * the previous ID, which is also kept in a field.
 */
package app.fragment.error;

import androidx.fragment.app.Fragment;

public final class FragmentReuseException extends FragmentException {
    private final String previousFragmentId;

    public FragmentReuseException(Fragment fragment, String previousFragmentId) {
        super(fragment, "Attempting to reuse fragment " + fragment + " with previous ID " + previousFragmentId);

        this.previousFragmentId = previousFragmentId;
    }
}
