/*
 * Names the values a log entry can carry, in fixed order.
 */
package app.log;

public enum LogField {
    DATE,
    THREAD,
    CONTEXT,
    CLASS,
    METHOD,
    FILE,
    LINE,
    TAG,
    LEVEL,
    MESSAGE,
    EXCEPTION;
}
