/*
 * Maps each call one-to-one onto tinylog's static Logger, so callers need no tinylog import apart
 * from its Level enum. The only branching is the level switch in log(Level, String); every other
 * method calls a single tinylog level. Messages are passed on unchanged.
 */
package logging;

import org.tinylog.Level;

/**
 * Static logging facade of the app. Every call goes to tinylog, whose configuration decides the
 * minimum level and where the lines are written.
 */
public final class Logger {

    private Logger() {
    }

    /**
     * Logs the message at info level.
     */
    public static void log(String msg) {
        org.tinylog.Logger.info(msg);
    }

    /**
     * Logs the message at the given level; OFF logs nothing.
     */
    public static void log(Level level, String msg) {
        // OFF and any level not listed fall to default, so nothing is written for them.
        switch (level) {
            case TRACE:
                org.tinylog.Logger.trace(msg);
                break;
            case DEBUG:
                org.tinylog.Logger.debug(msg);
                break;
            case INFO:
                org.tinylog.Logger.info(msg);
                break;
            case WARN:
                org.tinylog.Logger.warn(msg);
                break;
            case ERROR:
                org.tinylog.Logger.error(msg);
                break;
            default:
                break;
        }
    }

    /**
     * Whether these lines appear depends on tinylog's configured minimum level.
     */
    public static void debug(String msg) {
        org.tinylog.Logger.debug(msg);
    }

    public static void info(String msg) {
        org.tinylog.Logger.info(msg);
    }

    public static void warn(String msg) {
        org.tinylog.Logger.warn(msg);
    }

    /**
     * The second text is the form shown to the user; only the first one is logged.
     */
    public static void warn(String msg, String localizedMsg) {
        org.tinylog.Logger.warn(msg);
    }

    public static void error(String msg) {
        org.tinylog.Logger.error(msg);
    }

    /**
     * The second text is the form shown to the user; only the first one is logged.
     */
    public static void error(String msg, String localizedMsg) {
        org.tinylog.Logger.error(msg);
    }

    /**
     * Logs the exception with its stack trace at error level.
     */
    public static void error(Throwable t) {
        org.tinylog.Logger.error(t);
    }
}
