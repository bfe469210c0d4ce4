/*
 * Callback interface that receives a single int value through onValue.
 */
package app.map;

public interface IntCallback {
    void onValue(final int value);
}
