package app.coroutine;

import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

import kotlin.NotImplementedError;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

public final class ScopeFactory {

    public static final CloseableScope createScope() {
        // Falls back to an empty context if the dispatcher is not available.
        CoroutineContext baseContext;
        // Only NotImplementedError and IllegalStateException trigger the fallback; any other exception reaches the
        // caller.
        try {
            baseContext = Dispatchers.getMain().getImmediate();
        } catch (final NotImplementedError | IllegalStateException e) {
            baseContext = EmptyCoroutineContext.INSTANCE;
        }

        // The result of SupervisorJob is combined into both the normal and the fallback context.
        return new CloseableScope(baseContext.plus(SupervisorKt.SupervisorJob(null)));
    }
}
