/*
 * Builds log entries and sorts writers into a table with one row per tag and one column per level
 * below OFF. loadWriters reads the writer configuration, creates each writer and registers it in
 * its cells. collectRequiredFields unions, for each cell, the entry values its writers need.
 * findLocationWriters and createEntry use those sets to decide which costly values to capture,
 * such as the thread, the context and the caller location. collectWriters and startWritingThread
 * gather the distinct writers for a background WritingThread. So loadWriters must run before the
 * other table methods.
 */
package app.log;


import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

import org.tinylog.Level;
import org.tinylog.Supplier;
import org.tinylog.configuration.Configuration;
import org.tinylog.core.ConfigurationParser;
import org.tinylog.core.LogEntryValue;
import org.tinylog.core.TinylogContextProvider;
import org.tinylog.format.MessageFormatter;
import org.tinylog.runtime.RuntimeProvider;
import org.tinylog.runtime.Timestamp;
import org.tinylog.writers.Writer;

public class LogDispatcher {

    public static LogEntry createEntry(StackTraceElement location, String tag, Level level, Throwable exception,
            MessageFormatter messageFormatter, Object obj, Object[] arguments, Collection<LogEntryValue>[] requiredFields,
            TinylogContextProvider contextProvider) {
        Object value = obj;
        // requiredFields is one row of the collectRequiredFields result, indexed by level ordinal.
        Collection<LogEntryValue> fields = requiredFields[level.ordinal()];
        Timestamp timestamp = RuntimeProvider.createTimestamp();
        // The thread and the context map are captured only when some writer at this level asks for
        // them; otherwise they stay null in the entry.
        Thread thread = fields.contains(LogEntryValue.THREAD) ? Thread.currentThread() : null;
        Map context = fields.contains(LogEntryValue.CONTEXT) ? contextProvider.getMapping() : null;
        int lineNumber;
        String className;
        String methodName;
        String fileName;
        if (location == null) {
            // Without a caller location, the line is -1 and class, method and file are null.
            lineNumber = -1;
            className = null;
            methodName = null;
            fileName = null;
        } else {
            className = location.getClassName();
            methodName = location.getMethodName();
            fileName = location.getFileName();
            lineNumber = location.getLineNumber();
        }
        String message;
        if (arguments != null && arguments.length != 0) {
            // With arguments present, obj must be the format pattern String; it is formatted and
            // any Supplier is never resolved.
            message = messageFormatter.format((String) obj, arguments);
        } else {
            if (obj instanceof Supplier) {
                // A Supplier is evaluated only here, on the path without arguments, so its message
                // is built lazily. A null value gives a null message.
                value = ((Supplier<?>) obj).get();
            }
            message = value != null ? value.toString() : null;
        }
        return new LogEntry(timestamp, thread, context, className, methodName, fileName, lineNumber, tag, level,
                message, exception);
    }

    public static Collection<Writer> collectWriters(Collection<Writer>[][] writers) {
        // The identity-based set keeps a writer only once, even though addWriter puts the same
        // instance into many cells. Every cell must be non-null, which loadWriters ensures.
        Collection<Writer> result = Collections.newSetFromMap(new IdentityHashMap<Writer, Boolean>());
        for (int i = 0; i < writers.length; i++) {
            for (int j = 0; j < writers[i].length; j++) {
                result.addAll(writers[i][j]);
            }
        }
        return result;
    }

    // Registers the writer for the given level and every level above it, below OFF
    protected void addWriter(Writer writer, Collection<Writer>[][] writers, int index, Level level) {
        // Example: level INFO fills the INFO, WARN and ERROR cells of row index. A cell is created
        // as an ArrayList on first use.
        for (int ordinal = level.ordinal(); ordinal < Level.OFF.ordinal(); ordinal++) {
            Collection<Writer> collection = writers[index][ordinal];
            if (collection == null) {
                collection = new ArrayList<>();
                writers[index][ordinal] = collection;
            }
            collection.add(writer);
        }
    }

    public BitSet findLocationWriters(Collection<LogEntryValue>[][] requiredFields) {
        BitSet result = new BitSet(requiredFields.length);
        for (int i = 0; i < requiredFields.length; i++) {
            // addWriter registers each writer up through ERROR, so the ERROR cell of a row holds
            // every writer in that row. Its fields are therefore the union for the whole row.
            Collection<LogEntryValue> fields = requiredFields[i][Level.ERROR.ordinal()];
            // Bit i is set when row i needs method, file or line values, which all come from the
            // caller's stack location.
            if (fields.contains(LogEntryValue.METHOD) || fields.contains(LogEntryValue.FILE) || fields.contains(LogEntryValue.LINE)) {
                result.set(i);
            }
        }
        return result;
    }

    public Level lowestLevel(Level levelBound, Map<String, Level> overrides) {
        // Returns the lowest level among the bound and all override values. Example: bound INFO
        // with overrides DEBUG and WARN gives DEBUG; an empty map returns the bound unchanged.
        for (Level level : overrides.values()) {
            if (level.ordinal() < levelBound.ordinal()) {
                levelBound = level;
            }
        }
        return levelBound;
    }

    @SuppressWarnings("unchecked")
    public Collection<LogEntryValue>[][] collectRequiredFields(Collection<Writer>[][] writers) {
        // The column count, values().length - 1, equals OFF.ordinal() while OFF is the last Level
        // constant, so the two loops cover every column.
        Collection<LogEntryValue>[][] result = (Collection<LogEntryValue>[][]) Array.newInstance(Collection.class,
                writers.length, Level.values().length - 1);
        for (int i = 0; i < writers.length; i++) {
            for (int j = 0; j < Level.OFF.ordinal(); j++) {
                // A cell whose writer list is empty gets an empty EnumSet.
                Set<LogEntryValue> fields = EnumSet.noneOf(LogEntryValue.class);
                for (Writer writer : writers[i][j]) {
                    fields.addAll(writer.getRequiredLogEntryValues());
                }
                result[i][j] = fields;
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public Collection<Writer>[][] loadWriters(List<String> knownTags, Level defaultLevel, boolean writingThread) {
        // Loads the Writer services only when the runtime reports Long.MIN_VALUE
        if (RuntimeProvider.getProcessId() == Long.MIN_VALUE) {
            ServiceLoader.load(Writer.class);
        }
        // Index 0 holds untagged writers, index i + 1 the writers of knownTags[i]
        Collection<Writer>[][] writers = (Collection<Writer>[][]) Array.newInstance(Collection.class,
                knownTags.size() + 2, Level.values().length - 1);
        org.tinylog.configuration.ServiceLoader<Writer> factory = new org.tinylog.configuration.ServiceLoader<>(Writer.class, new Class<?>[] {Map.class});
        Map<String, String> writerProperties = Configuration.getSiblings("writer");
        // When no writer properties are configured, the runtime's default writer is used under the
        // key "writer".
        for (Map.Entry<String, String> entry : (writerProperties.isEmpty()
                ? Collections.singletonMap("writer", RuntimeProvider.getDefaultWriter())
                : writerProperties).entrySet()) {
            Map<String, String> configuration = Configuration.getChildren(entry.getKey());
            String tag = configuration.get("tag");
            String levelName = configuration.get("level");
            // The level is parsed with defaultLevel as the fallback, then raised to at least
            // defaultLevel. Example: with default INFO and a writer level of DEBUG, the writer is
            // registered from INFO.
            Level level = ConfigurationParser.parse(levelName, defaultLevel);
            if (level.ordinal() < defaultLevel.ordinal()) {
                level = defaultLevel;
            }
            String exception = Configuration.get("exception");
            // A global exception setting is copied into the writer's configuration unless the
            // writer defines its own.
            if (exception != null && !configuration.containsKey("exception")) {
                configuration.put("exception", exception);
            }
            configuration.put("ID", entry.getKey());
            configuration.put("writingthread", Boolean.toString(writingThread));
            // The writer is created from the configured name and its configuration map. When the
            // result is null, the writer is skipped.
            Writer writer = (Writer) factory.create(entry.getValue(), configuration);
            if (writer != null) {
                if (tag != null && !tag.isEmpty()) {
                    if (tag.equals("-")) {
                        // The tag "-" restricts the writer to row 0 only.
                        addWriter(writer, writers, 0, level);
                        continue;
                    }
                    // Tags are comma separated, each optionally followed by "@level"
                    for (String tagEntry : tag.split(",")) {
                        String trimmed = tagEntry.trim();
                        // Example: "db @ WARN" splits into name "db" and level WARN. A plain "db"
                        // uses the writer's level. A tag not in knownTags gives indexOf -1, so it
                        // lands in row 0.
                        String[] parts = trimmed.split("@", 2);
                        Level tagLevel;
                        String tagName;
                        if (parts.length == 1) {
                            tagLevel = level;
                            tagName = trimmed;
                        } else {
                            tagName = parts[0].trim();
                            tagLevel = ConfigurationParser.parse(parts[1].trim(), level);
                        }
                        // Empty entries, such as the middle one in "a,,b", are skipped.
                        if (!trimmed.isEmpty()) {
                            addWriter(writer, writers, knownTags.indexOf(tagName) + 1, tagLevel);
                        }
                    }
                    continue;
                }
                // A writer without a tag goes into every row.
                for (int i = 0; i < writers.length; i++) {
                    addWriter(writer, writers, i, level);
                }
            }
        }
        for (int i = 0; i < writers.length; i++) {
            Collection<Writer>[] row = writers[i];
            for (int j = 0; j < row.length; j++) {
                if (row[j] == null) {
                    // Empty cells become immutable empty lists so that readers need no null
                    // checks. After this step, addWriter must not be used on this table, because
                    // adding to such a list throws UnsupportedOperationException.
                    row[j] = Collections.emptyList();
                }
            }
        }
        return writers;
    }

    public WritingThread startWritingThread(Collection<Writer>[][] writers) {
        Collection<Writer> allWriters = collectWriters(writers);
        // The thread receives each distinct writer exactly once, and it is started before being
        // returned.
        WritingThread thread = new WritingThread(allWriters);
        thread.start();
        return thread;
    }
}
