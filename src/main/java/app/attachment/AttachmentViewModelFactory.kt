/*
 * Builds the fragment's AttachmentViewModel over a FeatureRepository made from the host activity's
 * application and the fragment's appConstants.
 */
package app.attachment

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class AttachmentViewModelFactory(
    private val fragment: AttachmentListFragment
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val app = fragment.requireActivity().application
        val constants = fragment.appConstants

        val repo = FeatureRepository(app, constants, true)
        return AttachmentViewModel(repo) as T
    }
}
