/*
 * Adds a suppressed exception to a Throwable through reflection, and hands out Kotlin random
 * generators. The nested ThrowableMethods class looks up the reflective methods once, when its
 * static initializer runs, which happens the first time addSuppressed reads addSuppressedMethod.
 * If the lookup found no matching method, addSuppressed does nothing. Anything thrown by the
 * reflective call is rethrown as it is, even when it is a checked exception.
 */
package app.exception;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.random.FallbackThreadLocalRandom;
import kotlin.random.Random;

import java.lang.reflect.Method;

public class ThrowableCompat {

    /**
     * Attaches exception to cause as a suppressed exception. Method.invoke wraps any exception
     * thrown by the target in an InvocationTargetException, so that wrapper is what reaches the
     * caller.
     */
    public void addSuppressed(Throwable cause, Throwable exception) {
        try {
            Method method = ThrowableMethods.addSuppressedMethod;
            if (method != null) {
                method.invoke(cause, exception);
            }
        } catch (Throwable thrown) {
            // T is inferred as RuntimeException here, so a checked throwable passes through
            // without being declared. The throw keyword only satisfies flow analysis, since
            // rethrowUnchecked never returns normally.
            throw rethrowUnchecked(thrown);
        }
    }

    public Random createStrategy() {
        // Each call builds a new instance.
        return new FallbackThreadLocalRandom();
    }

    // Rethrows any throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Throwable methods looked up by reflection, null where the runtime lacks them
    private static final class ThrowableMethods {
        public static final Method addSuppressedMethod;
        public static final Method getSuppressedMethod;
        public static final ThrowableMethods INSTANCE = new ThrowableMethods();

        static {
            // getMethods returns only public methods, and both loops below scan this one array.
            Method[] methods = Throwable.class.getMethods();
            Method addMethod = null;
            for (Method method : methods) {
                if (Intrinsics.areEqual(method.getName(), "addSuppressed")) {
                    Class<?>[] parameterTypes = method.getParameterTypes();
                    // singleOrNull yields null unless there is exactly one parameter, so only the
                    // one-argument overload taking Throwable matches.
                    if (Intrinsics.areEqual(ArraysKt.singleOrNull(parameterTypes), Throwable.class)) {
                        addMethod = method;
                        break;
                    }
                }
            }
            addSuppressedMethod = addMethod;
            Method getMethod = null;
            for (Method method : methods) {
                // getSuppressed is matched by name alone, with no check of its parameters.
                if (Intrinsics.areEqual(method.getName(), "getSuppressed")) {
                    getMethod = method;
                    break;
                }
            }
            getSuppressedMethod = getMethod;
        }
    }
}
