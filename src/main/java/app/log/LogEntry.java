/*
 * Holds the values of one log event as createEntry produces them; every field is final and each
 * getter returns the stored value. Thread and context are null when no writer requested them, and
 * the location fields are null with line -1 when no caller location was known. The message may
 * also be null.
 */
package app.log;

import org.tinylog.Level;

import java.util.Map;

import org.tinylog.runtime.Timestamp;

public final class LogEntry {
    private final Throwable exception;
    private final String message;
    private final Level level;
    private final String tag;
    private final int lineNumber;
    private final String fileName;
    private final String methodName;
    private final String className;
    /**
     * The map reference is stored as passed, so later changes to that map are visible through
     * getContext.
     */
    private final Map<String, String> context;
    private final Thread thread;
    private final Timestamp timestamp;

    /**
     * Several String parameters sit next to each other, so swapping className, methodName,
     * fileName or tag in a call still compiles.
     */
    public LogEntry(Timestamp timestamp, Thread thread, Map<String, String> context, String className,
            String methodName, String fileName, int lineNumber, String tag, Level level, String message,
            Throwable exception) {
        this.timestamp = timestamp;
        this.thread = thread;
        this.context = context;
        this.className = className;
        this.methodName = methodName;
        this.fileName = fileName;
        this.lineNumber = lineNumber;
        this.tag = tag;
        this.level = level;
        this.message = message;
        this.exception = exception;
    }

    public String getClassName() {
        return className;
    }

    public Map<String, String> getContext() {
        return context;
    }

    public Throwable getException() {
        return exception;
    }

    public String getFileName() {
        return fileName;
    }

    public Level getLevel() {
        return level;
    }

    /**
     * Returns -1 when the entry has no caller location.
     */
    public int getLineNumber() {
        return lineNumber;
    }

    public String getMessage() {
        return message;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getTag() {
        return tag;
    }

    public Thread getThread() {
        return thread;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }
}
