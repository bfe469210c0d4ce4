package app.error;

import app.project.ProjectDocument;
import app.project.ProjectParseException;

/**
 * A parse exception that also carries the project document being handled when it failed.
 */
public class WrappedException extends ProjectParseException {
    private final ProjectDocument details;

    public WrappedException(String message, Throwable cause, ProjectDocument details) {
        super(message, cause);
        this.details = details;
    }

}
