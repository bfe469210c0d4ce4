/*
 * Abstract base holding four integer slots and two indices, both starting at -1.
 */
package app.egl;

public abstract class EglRecordBase {
    private final int[] slots = new int[4];
    private int activeIndex = -1;
    private int pendingIndex = -1;
}
