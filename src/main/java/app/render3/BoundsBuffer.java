/*
 * Computes the 2D bounding box of a vertex buffer holding x,y float pairs, two components per
 * vertex.
 */
package app.render3;

import android.graphics.RectF;

import java.nio.Buffer;

import kotlin.jvm.internal.Intrinsics;

public abstract class BoundsBuffer extends VertexBuffer {

    private final int componentCount = 2;

    // Even buffer entries are x coordinates, odd ones are y coordinates.
    public final void computeBounds(RectF rect) {
        Intrinsics.checkNotNullParameter(rect, "rect");
        // Reads from the current position to the limit and counts parity from there, so the
        // position must sit on an x value. An empty buffer leaves the rect inverted at
        // ±Float.MAX_VALUE.
        int index = 0;
        float minY = Float.MAX_VALUE;
        float maxY = -3.4028235E38f;
        float minX = Float.MAX_VALUE;
        float maxX = -3.4028235E38f;
        while (getBuffer().hasRemaining()) {
            float value = getBuffer().get();
            if (index % 2 == 0) {
                minX = Math.min(minX, value);
                maxX = Math.max(maxX, value);
            } else {
                maxY = Math.max(maxY, value);
                minY = Math.min(minY, value);
            }
            index++;
        }
        ((Buffer) getBuffer()).rewind();
        // The rewind before this leaves the buffer at position 0 for the next reader. Top receives
        // maxY and bottom receives minY.
        rect.set(minX, maxY, maxX, minY);
    }

    @Override
    public final int getComponentCount() {
        return this.componentCount;
    }
}
