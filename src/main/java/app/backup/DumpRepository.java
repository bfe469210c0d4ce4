/*
 * Supplies backup and restore paths for dump data to the base repository's provider queries, with
 * backup paths scoped by a namespace taken from the optional configuration.
 */
package app.backup;

import app.util.SurveyRenderer;

import android.content.ContentResolver;

import java.io.File;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import app.config.AppConstants;

public final class DumpRepository extends BaseRepository
{

    public static final DumpRepository.Companion Companion = new DumpRepository.Companion((DefaultConstructorMarker) null);

    public static final int poolSize2 = 8;

    private final AppConstants dumpConfig;

    // Uses null as the dump config when bit 2 of mask is set.
    public DumpRepository(ContentResolver resolver, AppConstants dumpConfig, int mask, DefaultConstructorMarker marker)
    {
        // Bit 1 of mask defaults the config to null; SurveyRenderer.namespaceOf then receives null
        // when building backup paths.
        this(resolver, (mask & 2) != 0 ? null : dumpConfig);
    }

    public DumpRepository(ContentResolver contentResolver, AppConstants dumpConfig)
    {
        super(contentResolver);
        Intrinsics.checkNotNullParameter(contentResolver, "contentResolver");
        this.dumpConfig = dumpConfig;
    }

    @Override
    public String buildBackupPath(final String filePath)
    {
        String separator = File.separator;
        // With a "/" separator and filePath "a.db" this gives "$backup/$dump/<ns>%/a.db", where
        // <ns> is what SurveyRenderer.namespaceOf returns for the config, which may be null; a
        // null filePath ends the path after the percent sign.
        String prefix = "$backup" + separator + "$dump" + separator + SurveyRenderer.namespaceOf(this.dumpConfig) + "%";
        return filePath != null ? prefix + separator + filePath : prefix;
    }

    @Override
    public String buildRestorePath(String filePath, String fileDir)
    {
        Intrinsics.checkNotNullParameter(filePath, "filePath");
        String separator = File.separator;
        // filePath must be non-null and comes right after "$dump"; restoring "x" into "y" gives
        // "$restore/$dump/x/y", or "$restore/$dump/x" when fileDir is null.
        String prefix = "$restore" + separator + "$dump" + separator + filePath;
        return fileDir != null ? prefix + separator + fileDir : prefix;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

}
