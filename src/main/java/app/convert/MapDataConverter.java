/*
 * Feeds VersionUpdater one VersioningConverter whose versions are fixed numbers and whose target
 * app version is the installed version code. The two FileFilters pick the serialized cache files
 * to delete; allFilesFilter is the very same instance as fileFilter, so changing one changes both.
 */
package app.convert;

import android.content.Context;

import app.util.AppVersions;
import app.versioning.VersioningConverter;

import de.garverex.android.exchange.versioning.VersionConverter2;
import de.garverex.android.exchange.versioning.VersionUpdater;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * Converts the stored projects of the map app once after an update: the serialized caches are
 * dropped and every project file is upgraded to the current project version (and cached again).
 */
public class MapDataConverter extends VersionUpdater {

    /** Serialized project caches; never project files, since everything matched is deleted. */
    public static final FileFilter fileFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            String name = file.getName();
            // Directories are rejected even when their name matches, and a backup such as
            // "a.ser.backup" matches by its second suffix.
            return file.isFile() && (name.endsWith(".ser") || name.endsWith(".ser.backup"));
        }
    };

    /** The same caches in the top-level folder. */
    public static final FileFilter allFilesFilter = fileFilter;

    public MapDataConverter(Context context, String appId, String appShortname, String appNamespace) {
        super(context, appId, appShortname, appNamespace);
    }

    @Override
    protected List<VersionConverter2> createVersionConverters(final Context context, String appShortname) {
        List<VersionConverter2> converters = new ArrayList<VersionConverter2>();
        // An anonymous subclass keeps the version numbers here and captures the final context
        // parameter for the version code lookup.
        converters.add(new VersioningConverter(context, appShortname) {
            @Override
            public int getTargetVersion() {
                // the target of the last project converter
                return 20;
            }

            @Override
            public int getLegacyVersion() {
                return 19;
            }

            @Override
            public int targetAppVersion() {
                return AppVersions.getVersionCode(context);
            }
        });
        return converters;
    }
}
