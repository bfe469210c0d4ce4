package app.buffers;

import java.nio.Buffer;

import com.otaliastudios.opengl.types.Disposable;

import kotlin.jvm.internal.Intrinsics;

public final class BufferExtensionsKt {
    /**
     * Does nothing for buffers that do not implement Disposable.
     */
    public static final void recycleBuffer(Buffer buffer) {
        Intrinsics.checkNotNullParameter(buffer, "<this>");
        if (buffer instanceof Disposable) {
            ((Disposable) buffer).dispose();
        }
    }
}
