/*
 * Draws a vertical three-dot icon through BackupIcon, labeled with a string resource, as the body
 * behind slot 3 of BackupDumpRestoreComposables. Compose calls invoke with a composer and change
 * flags, and invoke forwards them to compose. compose either skips the whole group or runs the
 * icon call between optional trace markers.
 */
package app.backup.ui;


import de.garverex.android.map.R;
import androidx.compose.ui.res.StringResources_androidKt;

import androidx.compose.material.icons.Icons;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class IconComposable3 implements Function2 {
    public static final IconComposable3 INSTANCE = new IconComposable3();

    IconComposable3() {
    }

    /**
     * When the low two bits of $changed equal 2 and $composer.getSkipping() is true, the body is skipped in
     * favor of $composer.skipToGroupEnd().
     */
    public final void compose(Composer $composer, int $changed) {
        if (($changed & 3) == 2 && $composer.getSkipping()) {
            $composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-946435964, $changed, -1, "de.garverex.android.applib.backup.ui.ComposableSingletons$BackupDumpRestoreActivityKt.lambda-3.<anonymous> (BackupDumpRestoreActivity.kt:331)");
            }
            // Uses R.string.headerIconDescription. Unlike the other icons, the image comes
            // through Icons.Default.
            BackupComposeCallsKt.BackupIcon(androidx.compose.material.icons.filled.MoreVertKt.getMoreVert(Icons.INSTANCE.getDefault()), StringResources_androidKt.stringResource(R.string.headerIconDescription, $composer, 0), $composer, 0);
            // isTraceInProgress is checked again here rather than reusing the earlier result.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
    }

    @Override
    public Object invoke(Object p1, Object p2) {
        // A non-Number second argument makes the cast throw ClassCastException. Any Number is
        // accepted and cut to an int.
        compose((Composer) p1, ((Number) p2).intValue());
        return Unit.INSTANCE;
    }
}
