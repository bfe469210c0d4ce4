/*
 * Callback for heading changes in degrees; the presenter implements it and stores the value.
 */
package teltanex;

public interface HeadingListener {
    void onHeadingChanged(float headingDegrees);
}
