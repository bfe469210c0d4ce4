/*
 * A LayerException subtype for the server's admin-password refusal, so callers can catch it apart
 * from other layer errors.
 */
package app.auth;

import app.layer.LayerException;

/**
 * The server refused the login because the admin password is wrong or missing.
 */
public class AdminAuthException extends LayerException {

    /**
     * Value of "error_number" in the server's answer to a login that needs the admin password.
     */
    public static final Integer ERROR_NUMBER = 403;

    public AdminAuthException(String message) {
        super(message);
    }
}
