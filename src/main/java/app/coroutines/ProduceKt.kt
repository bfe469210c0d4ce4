package app.coroutines

import app.coroutinecore.CoroutineScope
import app.coroutinecore.CoroutineStart
import app.coroutinecore.Job
import app.coroutinecore.newCoroutineContext
import app.coroutinecore.suspendCancellableCoroutine
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume

/**
 * Suspends the caller until the channel of this producer is closed and then invokes [onClose],
 * also when the waiting ends with an exception.
 *
 * @throws IllegalStateException if called from a non-producer coroutine.
 */
public suspend fun ProducerScope<*>.awaitClose(onClose: () -> Unit) {
    // Only the producer coroutine itself may wait here; any other caller gets
    // IllegalStateException.
    check(coroutineContext[Job] === this) { "awaitClose() can only be invoked from the producer context" }
    try {
        // Waits until the channel is closed; cancellation ends the wait too.
        return suspendCancellableCoroutine { cont ->
            invokeOnClose { cont.resume(Unit) }
        }
    } finally {
        // In finally, so onClose runs after both a normal close and cancellation.
        onClose()
    }
}

/**
 * Starts a producer coroutine in [scope] that runs [block] and returns the channel it sends to.
 *
 * @param scope The scope in which the producer coroutine is started.
 * @param context Additional context for the producer coroutine.
 * @param capacity The buffer capacity of the channel.
 * @param onCompletion Handler that is invoked when the producer coroutine completes.
 * @param block The producer logic, run with the producer scope as receiver.
 *
 * @return The channel from which the produced elements are received.
 */
fun <E> produce(
    scope: CoroutineScope,
    context: CoroutineContext = EmptyCoroutineContext,
    capacity: Int = 0,
    onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    onCompletion: ((Throwable?) -> Unit)? = null,
    block: suspend ProducerScope<E>.() -> Unit
): ReceiveChannel<E> {
    val channel = Channel<E>(capacity, onBufferOverflow)
    val newContext = scope.newCoroutineContext(context)
    val coroutine = ProducerCoroutine(newContext, channel)
    if (onCompletion != null) {
        // Registered before start, so even a completion during start reaches the handler.
        coroutine.invokeOnCompletion(onCompletion)
    }

    // The coroutine is also the receiver, so block runs with it as ProducerScope.
    coroutine.start(start, coroutine, block)
    // The coroutine object itself is handed out as the receiving channel.
    return coroutine
}
