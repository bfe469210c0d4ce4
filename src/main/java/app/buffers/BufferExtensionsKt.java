package app.buffers;

import java.nio.Buffer;

import kotlin.jvm.internal.Intrinsics;

public final class BufferExtensionsKt {
    /**
     * Does nothing for buffers that do not implement Recyclable.
     */
    public static final void recycleBuffer(Buffer buffer) {
        Intrinsics.f(buffer, "<this>");
        if (buffer instanceof Recyclable) {
            ((Recyclable) buffer).recycle();
        }
    }
}
