/*
 * Base for drawable vertex data: subclasses supply the FloatBuffer, the component count and draw,
 * and stride and vertex count are derived from these.
 */
package app.render3;

import java.nio.FloatBuffer;

import app.egl.EglRecordBase;
import com.otaliastudios.opengl.core.Egloo;

public abstract class VertexBuffer extends EglRecordBase {

    /**
     * Cloned so each instance can change its own matrix without altering the shared identity
     * matrix.
     */
    private final float[] vertexArray = Egloo.IDENTITY_MATRIX.clone();

    private int bufferVersion;

    public abstract void draw();

    public final float[] getVertexArray() {
        return this.vertexArray;
    }

    public abstract FloatBuffer getBuffer();

    public abstract int getComponentCount();

    public final int getBufferVersion() {
        return this.bufferVersion;
    }

    public int getStride() {
        // Bytes per vertex at 4 per float, so 2 components give 8.
        return getComponentCount() * 4;
    }

    public int getVertexCount() {
        return getBuffer().limit() / getComponentCount();
    }
}
