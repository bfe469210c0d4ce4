package app.backup.ui;


import de.garverex.android.map.R;
import androidx.compose.ui.res.StringResources_androidKt;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class TextComposable11 implements Function2 {
    public static final TextComposable11 INSTANCE = new TextComposable11();

    TextComposable11() {
    }

    /**
     * Uses the same skip rule as the other entries: both the $changed bits and $composer.getSkipping() must
     * agree before the body is skipped.
     */
    public final void compose(Composer $composer, int $changed) {
        if (($changed & 3) == 2 && $composer.getSkipping()) {
            $composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(374928039, $changed, -1, "de.garverex.android.applib.backup.ui.ComposableSingletons$BackupDumpRestoreActivityKt.lambda-11.<anonymous> (BackupDumpRestoreActivity.kt:567)");
            }
            // Shows R.string.dialogButtonText. TextComposable12 passes the same resource
            // under a separate key.
            BackupComposeCallsKt.BackupText(StringResources_androidKt.stringResource(R.string.dialogButtonText, $composer, 0), $composer, 0);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
    }

    @Override
    public Object invoke(Object p1, Object p2) {
        compose((Composer) p1, ((Number) p2).intValue());
        return Unit.INSTANCE;
    }
}
