/*
 * Wraps one multiple-permission launcher of a fragment. handleRequest and handlePermissionEvent
 * start the system request, and the answers come back through the launcher callback to onResult
 * and onGranted.
 */
package app.registry

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import app.permission.PermissionEvent

/**
 * Asks for runtime permissions on behalf of a fragment. Must be created in onCreate, before the
 * fragment is started, because it registers the activity result launcher.
 */
class AppRegistry(
    fragment: Fragment,
    private val onResult: (String, Boolean) -> Unit,
    private val onGranted: (String) -> Unit,
) {
    val launcher: ActivityResultLauncher<Array<String>> =
        fragment.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            // Every answered permission is reported; granted ones also go to onGranted.
            results.forEach { (permission, granted) ->
                onResult(permission, granted)
                // A denied permission reaches only onResult, with false.
                if (granted) {
                    onGranted(permission)
                }
            }
        }

    fun handleRequest(permissions: Array<String>) {
        // An empty array launches nothing, so no callback fires and neither function is called.
        if (permissions.isNotEmpty()) {
            launcher.launch(permissions)
        }
    }

    fun handlePermissionEvent(event: PermissionEvent) {
        // Asks again for just the one permission the event names.
        launcher.launch(arrayOf(event.permission))
    }
}
