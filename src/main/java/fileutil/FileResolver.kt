/*
 * Maps an attachment row to a file by the last path segment of its name attribute, returning the
 * first existing copy among the local, synchronized and server dirs.
 */
package fileutil

import android.content.Context
import de.garverex.android.feature.Feature
import java.io.File

/** Finds the file of an attachment row among the local, synchronized and server photo dirs. */
object FileResolver {

    fun resolveFile(
        context: Context, basePath: String?, feature: Feature, fileNameAttr: String,
        localDir: File?, syncDir: File?, serverDir: File?
    ): File? {
        // A missing attribute gives null; a value "a/b/c.jpg" becomes "c.jpg".
        val name = feature.getAttribute(fileNameAttr)?.toString()?.substringAfterLast('/') ?: return null
        val candidates = listOfNotNull(localDir, syncDir, serverDir).map { File(it, name) }
        candidates.firstOrNull { it.exists() }?.let { return it }
        // No copy exists yet: a row with _extid gets a server-dir path when that dir is given, any
        // other row a local-dir path, or null without a local dir.
        val synced = feature.getAttribute("_extid") != null
        return if (synced && serverDir != null) File(serverDir, name) else localDir?.let { File(it, name) }
    }

    fun getInfoText(feature: Feature, fileNameAttr: String, infoAttr: String?): String =
        infoAttr?.let { feature.getAttribute(it)?.toString() } ?: ""
}
