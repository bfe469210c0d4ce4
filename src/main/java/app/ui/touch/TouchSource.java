/*
 * Where a touch event came from: a gesture or a method call.
 */
package app.ui.touch;

public enum TouchSource {
    GESTURE, METHOD
}
