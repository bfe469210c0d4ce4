/*
 * Finds the log through the user.log.file system property on every call, so it follows whichever
 * file is set at that moment. Without the property, reading gives "" and sharing gives an empty
 * list.
 */
package logs

import android.content.Context
import java.io.File

/**
 * The app log file the tinylog writer opened (system property user.log.file) and the files the
 * logging screen saves and shares beside it.
 */
object LogStorage {

    private fun logFile(): File? = System.getProperty("user.log.file")?.let { File(it) }

    /** The whole log text, "" when there is no log file; the argument neither caps nor filters. */
    fun readLogEntries(limit: Int?): String {
        val file = logFile() ?: return ""
        return if (file.isFile) file.readText() else ""
    }

    /** Writes `<log dir>/<name>.txt`, one line per row "key: value; key: value". */
    fun writeMetadata(context: Context, name: String, rows: List<Map<String, String>>) {
        // Without the log file property the metadata goes to logs under the app's files dir.
        val dir = logFile()?.parentFile ?: File(context.filesDir, "logs")
        dir.mkdirs()
        File(dir, "$name.txt").writeText(
            rows.joinToString("\n") { row -> row.entries.joinToString("; ") { "${it.key}: ${it.value}" } }
        )
    }

    /**
     * A log file that exists but is empty counts as no log.
     */
    fun hasLogFile(context: Context): Boolean = logFile()?.let { it.isFile && it.length() > 0 } ?: false

    /** Copies of the files of the log directory in the cache dir of this context, empty without a log file. */
    fun logFiles(context: Context): List<File>? {
        if (!hasLogFile(context)) return emptyList()
        val target = File(context.cacheDir, "logs")
        target.mkdirs()
        // hasLogFile just returned true, so the property is set; each file is copied over any
        // earlier copy of the same name.
        return logFile()!!.parentFile!!.listFiles { f -> f.isFile }.orEmpty().map { source ->
            File(target, source.name).also { source.copyTo(it, overwrite = true) }
        }
    }
}
