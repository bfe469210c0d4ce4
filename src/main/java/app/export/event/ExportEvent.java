/*
 * An immutable event of an export run: a type code, the context and session it runs with, and an
 * untyped payload whose kind depends on the type.
 */
package app.export.event;

import android.content.Context;

import app.net.status.SessionClient;

/**
 * A step of an export run, handed to the export listeners.
 */
public class ExportEvent {

    private final int type;
    private final Context context;
    private final SessionClient session;
    /**
     * Listeners cast it according to getType.
     */
    private final Object data;

    public ExportEvent(int type, Context context, SessionClient session, Object data) {
        this.type = type;
        this.context = context;
        this.session = session;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public Context getContext() {
        return context;
    }

    public SessionClient getSession() {
        return session;
    }

    public Object getData() {
        return data;
    }
}
