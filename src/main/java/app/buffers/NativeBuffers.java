/*
 * Allocates direct buffers in native byte order. floatBuffer builds on byteBuffer: it sizes the
 * block at four bytes per float and returns a float view of it.
 */
package app.buffers;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import kotlin.jvm.internal.Intrinsics;

public final class NativeBuffers {

    public static final ByteBuffer byteBuffer(int size) {
        ByteBuffer allocateDirect = ByteBuffer.allocateDirect(size * 1);
        // The order is set before the view is made: asFloatBuffer takes the byte order the buffer
        // has at that moment.
        ByteBuffer it = allocateDirect.order(ByteOrder.nativeOrder());
        ((Buffer) it).limit(it.capacity());
        Intrinsics.checkNotNullExpressionValue(it, "allocateDirect(size * Egloo.SIZE_OF_BYTE)\n        .order(ByteOrder.nativeOrder())\n        .also { it.limit(it.capacity()) }");
        return it;
    }

    public static final FloatBuffer floatBuffer(int size) {
        // size counts floats, not bytes. For example, floatBuffer(3) asks byteBuffer for 12 bytes
        // and returns a view with capacity 3.
        ByteBuffer byteBuffer = byteBuffer(size * 4);
        FloatBuffer asFloatBuffer = byteBuffer.asFloatBuffer();
        Intrinsics.checkNotNullExpressionValue(asFloatBuffer, "byteBuffer(size * Egloo.SIZE_OF_FLOAT).asFloatBuffer()");
        return asFloatBuffer;
    }
}
