package ui.cursor

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CursorAnimationState {

    private val cursorJob = AtomicReference<Job?>(null)
    private val cursorAlpha: MutableFloatState = mutableFloatStateOf(0f)

    private fun applyAlpha(alpha: Float) {
        cursorAlpha.floatValue = alpha
    }

    fun getAlpha(): Float = cursorAlpha.floatValue

    suspend fun snapToVisibleAndAnimate() {
        coroutineScope {
            // Stop current animation (if any)
            val pending = cursorJob.getAndSet(null)
            val job = launch {
                // Waits for the previous blink loop to finish, including its finally block, so its
                // final alpha write cannot land after this loop has set the cursor visible.
                pending?.let { it.cancelAndJoin() }
                // The finally block leaves the cursor hidden whenever the loop is cancelled.
                try {
                    while (true) {
                        applyAlpha(1f)
                        delay(500)
                        applyAlpha(0f)
                        delay(500)
                    }
                } finally {
                    applyAlpha(0f)
                }
            }
            // Stores the new job only if no other call has stored one since the getAndSet above;
            // otherwise that later job stays registered and this one is cancelled.
            if (!cursorJob.compareAndSet(null, job)) job.cancel()
        }
    }
}
