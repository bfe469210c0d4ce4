/*
 * Sends one event into a buffered channel for each denied permission. Granted permissions send
 * nothing, and receiveAsFlow hands each event to only one collector of events().
 */
package app.permission

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Turns permission results into events: a permission that was not granted is asked for again.
 */
class PermissionManager {

    private val channel = Channel<PermissionEvent>(Channel.BUFFERED)

    fun events(): Flow<PermissionEvent> = channel.receiveAsFlow()

    suspend fun handleResult(permission: String, granted: Boolean) {
        if (!granted) {
            channel.send(PermissionEvent(permission))
        }
    }
}
