/*
 * Supplies the width and height that label placement is limited to.
 */
package i3;

/**
 * Size of the area labels are placed in.
 */
public interface Viewport {
    float getWidth();

    float getHeight();
}
