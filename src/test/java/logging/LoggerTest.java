/*
 * Sends log output through tinylog into a temporary file and checks which lines reach it.
 * configure runs once for the class and sets a file writer, a format of "{level} {message}" and
 * the level info. Both tests count the file's lines before logging and compare only the new lines,
 * because they share one file and may run in either order.
 */
package logging;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.tinylog.Level;
import org.tinylog.configuration.Configuration;

/** The static facade and the slf4j loggers both write through tinylog at its configured level. */
public class LoggerTest {

    private static File log;

    @BeforeClass
    public static void configure() throws Exception {
        log = File.createTempFile("app", ".log");
        // deleteOnExit removes the file only when the JVM ends, since it stays open as the log
        // target until then.
        log.deleteOnExit();
        Map<String, String> config = new HashMap<>();
        config.put("writer", "file");
        config.put("writer.file", log.getAbsolutePath());
        config.put("writer.format", "{level} {message}");
        config.put("level", "info");
        // The configuration is replaced before either test logs, so all output goes to this file
        // in this format.
        Configuration.replace(config);
    }

    private static List<String> lines() throws Exception {
        return Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
    }

    @Test
    public void facadeWritesAtConfiguredLevelAndDropsBelowIt() throws Exception {
        int before = lines().size();
        Logger.debug("below the level");
        // A message logged at Level.OFF is dropped just like the debug call before it.
        Logger.log(Level.OFF, "switched off");
        Logger.log(Level.WARN, "a warning");
        // Only the first argument appears in the line; the line must be exactly "ERROR an error".
        Logger.error("an error", "ein Fehler");
        // log with only a message writes at INFO.
        Logger.log("a notice");
        assertEquals(List.of("WARN a warning", "ERROR an error", "INFO a notice"),
                lines().subList(before, lines().size()));
    }

    @Test
    public void slf4jLoggerIsBoundToTinylog() throws Exception {
        int before = lines().size();
        // The debug call is below the configured level, so only the warning reaches the file; this
        // shows slf4j goes through the same tinylog configuration.
        LoggerFactory.getLogger(LoggerTest.class).debug("below the level");
        LoggerFactory.getLogger(LoggerTest.class).warn("from slf4j");
        assertEquals(List.of("WARN from slf4j"), lines().subList(before, lines().size()));
    }
}
