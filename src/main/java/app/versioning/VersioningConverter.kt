/*
 * Runs a one-time data migration for the app's files directory, gated by an integer version kept
 * in the default shared preferences. needsConversion compares the stored version with
 * legacyVersion; convert deletes matching data files, runs ProjectConverter over the directory and
 * then stores targetVersion. Subclasses supply both versions.
 */
package app.versioning

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import app.feature2.FeatureProvider
import logging.Logger
import app.convert.MapDataConverter
import app.util.ProjectConverter
import de.garverex.android.exchange.versioning.VersionConverter2
import java.io.File
import java.io.FileFilter
import java.io.IOException
import java.util.ArrayList
import org.apache.commons.io.filefilter.DirectoryFileFilter

abstract class VersioningConverter(context: Context, appShortname: String) :
    VersionConverter2(context, appShortname) {

    private companion object {

        private fun createSharedPreferences(context: Context): SharedPreferences {
            return PreferenceManager.getDefaultSharedPreferences(context)
        }
    }

    /**
     * Preferences are created on first use through the sharedPreferences getter.
     */
    private val lazySharedPreferences: Lazy<SharedPreferences> = lazy { createSharedPreferences(context) }
    private val pendingMessages: MutableList<String> = ArrayList()


    /**
     * Deletes only files accepted by MapDataConverter.fileFilter, then recurses into each
     * subdirectory; the directories themselves are kept.
     */
    private fun deleteRecursively(file: File) {
        val files = file.listFiles(MapDataConverter.fileFilter)
        if (files != null) {
            for (f in files) {
                f.delete()
            }
        }

        val folders = file.listFiles(DirectoryFileFilter.INSTANCE as FileFilter)
        if (folders != null) {
            for (folder in folders) {
                deleteRecursively(folder)
            }
        }
    }


    open override fun conversionSqls(): Array<String> {
        return emptyArray()
    }

    override fun convert(featureProvider: FeatureProvider) {
        val filesDir = context.filesDir

        // Top-level files matching allFilesFilter go first, then fileFilter matches at every
        // depth.
        val files = filesDir.listFiles(MapDataConverter.allFilesFilter)
        if (files != null) {
            for (file in files) {
                file.delete()
            }
        }
        deleteRecursively(filesDir)

        try {
            ProjectConverter.convertDirectory(context, filesDir, targetAppVersion().toString(), targetVersion)
        } catch (e: IOException) {
            Logger.error(e)
            // Because this rethrows before the preference write, the stored version is unchanged
            // and needsConversion will report true again.
            throw RuntimeException(e)
        }

        // finally save the task model version to the preferences
        sharedPreferences.edit {
            putInt("de.garverex.android.map.versioning.PREFERENCE_KEY_TASKMODEL_VERSION", targetVersion)
        }
    }

    abstract val targetVersion: Int
    abstract val legacyVersion: Int
    private val sharedPreferences: SharedPreferences
        get() = lazySharedPreferences.value

    /**
     * Returns the pending messages if there are any, otherwise the base class's messages.
     */
    override fun messagesAfterConversion(): Array<out String> {
        return if (pendingMessages.isNotEmpty()) {
            pendingMessages.toTypedArray()
        } else {
            super.messagesAfterConversion()
        }
    }

    override fun needsConversion(featureProvider: FeatureProvider): Boolean {
        // A missing key defaults to legacyVersion, so a fresh install needs conversion. With
        // legacy 3 and target 4, an unset key gives 3 ≤ 3, which is true; after convert it gives
        // 4, which is false.
        val currentVersion =
            sharedPreferences.getInt("de.garverex.android.map.versioning.PREFERENCE_KEY_TASKMODEL_VERSION", legacyVersion)

        return currentVersion <= legacyVersion
    }
}
