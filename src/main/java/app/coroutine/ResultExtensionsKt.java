package app.coroutine;

import A5.b_2;

import u5.Intrinsics;

public final class ResultExtensionsKt {

    /**
     * A null receiver is rejected by the check. Otherwise the text is whatever a() returns.
     */
    public static final <T> String toDisplayString(b_2<T> $this$toDisplayString) {
        Intrinsics.checkNotNullParameter($this$toDisplayString, "<this>");
        return $this$toDisplayString.a();
    }
}
