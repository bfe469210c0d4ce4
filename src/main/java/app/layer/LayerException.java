/*
 * Gives layer-loading and server failures one unchecked type; each constructor passes a message, a
 * cause or both straight to RuntimeException, or builds the message from the raising class.
 */
package app.layer;

/**
 * Failure while loading a layer or talking to the server. Unchecked, so it passes through the
 * request methods without being declared.
 */
public class LayerException extends RuntimeException {

    public LayerException(String message) {
        super(message);
    }

    public LayerException(String message, Throwable cause) {
        super(message, cause);
    }

    public LayerException(Throwable cause) {
        super(cause);
    }

    /**
     * The message is prefixed with the simple name of the class that raised it.
     */
    public LayerException(Class<?> source, String message) {
        // For example, source FileInput with message "timeout" gives the message "FileInput:
        // timeout".
        super(source.getSimpleName() + ": " + message);
    }
}
