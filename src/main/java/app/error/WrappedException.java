/*
 * Carries a JDOM exception's message and cause together with a JDOM Document kept as extra
 * details.
 */
package app.error;

import org.jdom2.Document;
import org.jdom2.JDOMException;

public class WrappedException extends JDOMException {
    private final Document details;

    public WrappedException(String message, Throwable cause, Document details) {
        super(message, cause);
        this.details = details;
    }

}
