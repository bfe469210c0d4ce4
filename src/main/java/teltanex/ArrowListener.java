/*
 * Receives the direction arrow's rotation and offset; the presenter gets its instance from the
 * arrow canvas.
 */
package teltanex;

public interface ArrowListener {
    void setArrowRotation(float rotationdegree);

    void setArrowOffset(float i);
}
