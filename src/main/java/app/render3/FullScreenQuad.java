/*
 * Supplies a four-vertex triangle strip that covers clip space from -1 to 1 on both axes, and
 * draws it with GLES20.
 */
package app.render3;

import android.opengl.GLES20;

import app.buffers.NativeBuffers;
import com.otaliastudios.opengl.core.Egloo;

import kotlin.Unit;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class FullScreenQuad extends BoundsBuffer {
    private static final Companion Companion = new Companion(null);
    @Deprecated
    private static final float[] VERTICES = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};
    private FloatBuffer vertexBuffer;

    private static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public FullScreenQuad() {
        // Copies the eight floats into a native buffer. clear resets the position to 0 with a
        // limit of 8, so getVertexCount gives 8 / 2 = 4.
        float[] floatBuffer = VERTICES;
        FloatBuffer allocateFloatBuffer = NativeBuffers.floatBuffer(floatBuffer.length);
        allocateFloatBuffer.put(floatBuffer);
        ((Buffer) allocateFloatBuffer).clear();
        Unit unit = Unit.INSTANCE;
        this.vertexBuffer = allocateFloatBuffer;
    }

    @Override
    public void draw() {
        // Only the draw call is issued, so the program and vertex attributes must be bound
        // beforehand. GL errors are checked both before and after it.
        Egloo.checkGlError("glDrawArrays start");
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, getVertexCount());
        Egloo.checkGlError("glDrawArrays end");
    }

    @Override
    public FloatBuffer getBuffer() {
        return this.vertexBuffer;
    }
}
