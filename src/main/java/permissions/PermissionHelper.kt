/*
 * Holds the permissions still pending as a StateFlow of arrays. update publishes a new array
 * without any copy of the given permission, and because arrays compare by identity, collectors see
 * every call as a new state.
 */
package permissions

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The permissions still to request; a result removes its permission. */
class PermissionHelper {

    private val mutableState = MutableStateFlow<Array<String>>(emptyArray())

    val state: StateFlow<Array<String>> = mutableState.asStateFlow()

    suspend fun update(permission: String, granted: Boolean) {
        mutableState.emit(mutableState.value.filter { it != permission }.toTypedArray())
    }
}
