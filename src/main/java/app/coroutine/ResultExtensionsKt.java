package app.coroutine;

import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KClass;

public final class ResultExtensionsKt {

    /**
     * A null receiver is rejected by the check. Otherwise the text is whatever getSimpleName() returns.
     */
    public static final <T> String toDisplayString(KClass<T> $this$toDisplayString) {
        Intrinsics.checkNotNullParameter($this$toDisplayString, "<this>");
        return $this$toDisplayString.getSimpleName();
    }
}
