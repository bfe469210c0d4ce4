/*
 * Draws the outlined restore icon through BackupIcon, labeled with the primaryActionLabel string,
 * as the body behind slot 5 of BackupDumpRestoreComposables. invoke unpacks the composer and
 * change flags and hands them to compose. compose then skips the group or emits the icon, wrapped
 * in trace markers only while a trace is running.
 */
package app.backup.ui;


import de.garverex.android.map.R;
import androidx.compose.ui.res.StringResources_androidKt;

import androidx.compose.material.icons.Icons;

import androidx.compose.material.icons.outlined.RestoreKt;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class IconComposable5 implements Function2 {
    public static final IconComposable5 INSTANCE = new IconComposable5();

    IconComposable5() {
    }

    /**
     * When the low two bits of $changed equal 2 and $composer.getSkipping() is true, the body is skipped in
     * favor of $composer.skipToGroupEnd().
     */
    public final void compose(Composer $composer, int $changed) {
        if (($changed & 3) == 2 && $composer.getSkipping()) {
            // skipToGroupEnd moves the composer past the content this body recorded on an earlier
            // run, so the icon already shown is kept without being rebuilt.
            $composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-367445169, $changed, -1, "de.garverex.android.applib.backup.ui.ComposableSingletons$BackupDumpRestoreActivityKt.lambda-5.<anonymous> (BackupDumpRestoreActivity.kt:347)");
            }
            // The description reuses R.string.primaryActionLabel, the same string as
            // TextComposable4.
            BackupComposeCallsKt.BackupIcon(RestoreKt.getRestore(Icons.Outlined.INSTANCE), StringResources_androidKt.stringResource(R.string.primaryActionLabel, $composer, 0), $composer, 0);
            // The final 0 passes no argument change flags, unlike the back icon, which passes
            // 0x30.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
    }

    @Override
    public Object invoke(Object p1, Object p2) {
        // The second argument must be a Number; any other type makes the cast throw.
        compose((Composer) p1, ((Number) p2).intValue());
        return Unit.INSTANCE;
    }
}
