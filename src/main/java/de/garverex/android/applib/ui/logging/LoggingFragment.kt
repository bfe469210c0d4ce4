/*
 * Shows a module's log text in a scrolling text view and offers options-menu actions to save or
 * share the logs. onCreate asks the view model to build the log from the "module_key" argument.
 * While the fragment is at least started, it turns one-shot view-model events into toasts or a
 * share chooser and forwards permission-state emissions to the AppRegistry helper. On Android 10
 * and below, saving first goes through a storage permission request whose grant callback reaches
 * the same save call; newer versions save directly. Log text arrives through LiveData observed
 * against the view lifecycle, and the binding exists only between onCreateView and onDestroyView.
 */
package de.garverex.android.applib.ui.logging


import de.garverex.android.map.R
import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.binding.ScrollTextBinding
import de.garverex.android.applib.ui.logging.LoggingViewModel.LoggingEvent
import kotlinx.coroutines.launch
import app.registry.AppRegistry
import util.DeviceUtils

class LoggingFragment : Fragment() {

    /**
     * Built in onCreate with the view model's result callback and this fragment's grant callback;
     * it must exist before the permission-state collector or the save action use it.
     */
    private lateinit var permissionResultHandler: AppRegistry
    private val viewModel: LoggingViewModel by viewModels()
    private var binding: ScrollTextBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call the menu inflated in onCreateOptionsMenu is not shown.
        setHasOptionsMenu(true)
        permissionResultHandler = AppRegistry(
            this,
            viewModel::onPermissionResult,
            this::onRequestPermissionGranted,
        )
        // With no arguments set, the safe call passes null to the view model.
        viewModel.createLog(arguments?.getInt("module_key"))

        lifecycleScope.launch {
            // repeatOnLifecycle cancels both collectors when the fragment drops below STARTED and
            // restarts them on the next start, so no toast or chooser is started for a stopped
            // fragment.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    viewModel.events.collect { event ->
                        when (event) {
                            is LoggingEvent.OnLogSaved -> {
                                // A success shows the success text; a failure shows "save failed"
                                // on a tablet and "not available" otherwise.
                                val message = when {
                                    event.success -> R.string.log_save_success
                                    DeviceUtils.isTablet(requireContext()) -> R.string.log_save_failed
                                    else -> R.string.log_not_available
                                }
                                Toast.makeText(requireContext(), getString(message), Toast.LENGTH_SHORT).show()
                            }

                            is LoggingEvent.OnLogShared -> {
                                startActivity(
                                    Intent.createChooser(
                                        buildShareIntent(event.logUris),
                                        getString(R.string.log_share_chooser_title),
                                    )
                                )
                            }

                            is LoggingEvent.OnLogError -> {
                                // Only "share" errors show a toast; "save" and any other type show
                                // nothing here.
                                when (event.type) {
                                    "save" -> {}
                                    "share" -> Toast.makeText(
                                        requireContext(),
                                        R.string.log_share_failed,
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                        }
                    }
                }
                launch {
                    viewModel.permissionState.collect { emittedStringArray ->
                        permissionResultHandler.handleRequest(emittedStringArray)
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.logging_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without attaching to the container, because the fragment manager adds the
        // returned root itself.
        binding = ScrollTextBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding lets the old view be collected while the fragment instance lives
        // on, for example on the back stack.
        binding = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_save_logs -> loadLogsOrRequestPermission()
            R.id.action_share_logs -> viewModel.shareLogs()
            else -> return super.onOptionsItemSelected(item)
        }
        // Reached only for the two handled items, which marks them as consumed.
        return true
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.title = getString(R.string.logging_title)
        // Observing with viewLifecycleOwner runs the callback only while the view, and so the
        // binding, exists; null text becomes an empty string, which showLogText treats as blank.
        viewModel.logText.observe(viewLifecycleOwner) { logText ->
            showLogMessage(logText ?: "")
        }
    }

    private fun buildShareIntent(uris: List<Uri>): Intent {
        return Intent().apply {
            // Two or more URIs go as a list under ACTION_SEND_MULTIPLE; a single URI goes as one
            // stream under ACTION_SEND.
            if (uris.size > 1) {
                action = Intent.ACTION_SEND_MULTIPLE
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            } else {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_STREAM, uris.last())
            }
            type = "text/plain"
            // Assigning flags replaces any earlier ones; this grant lets the receiving app read
            // the content URIs.
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            // The app's label fills the placeholder in the subject string.
            val appName = requireContext().applicationInfo.loadLabel(
                requireContext().packageManager
            ).toString()
            putExtra(Intent.EXTRA_SUBJECT, getString(R.string.log_share_subject, appName))
            putExtra(Intent.EXTRA_TITLE, getString(R.string.log_share_title))
            putExtra(Intent.EXTRA_TEXT, getString(R.string.log_share_text))
        }
    }

    private fun showLogMessage(text: String) {
        showLogText(binding!!.bodyText, text)
    }

    private fun onRequestPermissionGranted(permission: String) {
        // Any other granted permission is ignored.
        if (permission == Manifest.permission.WRITE_EXTERNAL_STORAGE) {
            saveLogMetadata()
        }
    }

    private fun loadLogsOrRequestPermission() {
        // Above Android 10 no storage permission is requested before saving.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            saveLogMetadata()
        } else {
            // The save then continues only through onRequestPermissionGranted, once the registry
            // reports the grant.
            permissionResultHandler.launcher.launch(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        }
    }

    // The directories and title come from the arguments, on both the direct and the post-grant path.
    private fun saveLogMetadata() {
        // requireArguments throws when no arguments were set; a missing ignore list becomes an
        // empty set, while the prefix and the log list may be null.
        viewModel.saveLogMetadata(
            filePrefix = requireArguments().getString("key_app_name"),
            logFiles = requireArguments().getStringArrayList("key_log_directories"),
            directories2Ignore = requireArguments().getStringArrayList(
                "key_log_directories_2_ignore"
            )?.toSet() ?: emptySet(),
        )
    }

    private fun showLogText(view: TextView, text: String) {
        // The new params copy only the width and height, so each branch sets its own gravity on a
        // clean object before reassigning it.
        val params = FrameLayout.LayoutParams(view.layoutParams.width, view.layoutParams.height)
        // Blank covers both empty and whitespace-only text; the placeholder is centred inside the
        // view and within its parent.
        if (text.isBlank()) {
            view.text = getString(
                if (DeviceUtils.isTablet(requireContext())) R.string.log_empty
                else R.string.log_not_available
            )
            view.gravity = Gravity.CENTER
            params.gravity = Gravity.CENTER
            view.layoutParams = params
        } else {
            view.text = text
            view.gravity = Gravity.NO_GRAVITY
            params.gravity = Gravity.NO_GRAVITY
            view.layoutParams = params
        }
    }

    companion object {

        /**
         * The bundle should carry the keys read in onCreate and saveLogMetadata.
         */
        fun newInstance(args: Bundle): LoggingFragment {
            return LoggingFragment().apply { arguments = args }
        }
    }
}
