/*
 * Unchecked, so callers of inverseTransform need neither a throws clause nor a catch.
 */
package geom;

/**
 * A coordinate transformation could not be done, e.g. because the matrix can't be inverted.
 */
public class TransformException extends RuntimeException {

    public TransformException(String message) {
        super(message);
    }
}
