/*
 * Logs each row as its fields joined by spaces after "server: ", e.g. {"a","b"} becomes "server: a
 * b"; null rows log nothing.
 */
package logging;

import org.tinylog.Level;

import java.util.List;

/**
 * Writes the log rows the server returns for a transaction into the app log.
 */
public final class ServerLogWriter {

    private ServerLogWriter() {
    }

    public static void log(List<String[]> rows, Integer key, Level level) {
        if (rows == null) {
            return;
        }
        for (String[] row : rows) {
            Logger.log(level, "server: " + String.join(" ", row));
        }
    }
}
