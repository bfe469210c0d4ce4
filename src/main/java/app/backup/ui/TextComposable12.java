/*
 * Shows the dialogButtonText string through BackupText as the body behind slot 12 of
 * BackupDumpRestoreComposables. invoke casts its arguments and calls compose. compose skips the
 * group or emits the text between optional trace markers.
 */
package app.backup.ui;


import de.garverex.android.map.R;
import androidx.compose.ui.res.StringResources_androidKt;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class TextComposable12 implements Function2 {
    public static final TextComposable12 INSTANCE = new TextComposable12();

    TextComposable12() {
    }

    /**
     * Uses the same skip rule as the other entries: both the $changed bits and $composer.getSkipping() must
     * agree before the body is skipped.
     */
    public final void compose(Composer $composer, int $changed) {
        if (($changed & 3) == 2 && $composer.getSkipping()) {
            // On the skip path the string lookup and the BackupText call are both left out.
            $composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(921320680, $changed, -1, "de.garverex.android.applib.backup.ui.ComposableSingletons$BackupDumpRestoreActivityKt.lambda-12.<anonymous> (BackupDumpRestoreActivity.kt:568)");
            }
            // The string is looked up again each time the body runs, not cached in this class.
            BackupComposeCallsKt.BackupText(StringResources_androidKt.stringResource(R.string.dialogButtonText, $composer, 0), $composer, 0);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
    }

    @Override
    public Object invoke(Object p1, Object p2) {
        // Returns Unit.INSTANCE after compose, whether the body ran or was skipped.
        compose((Composer) p1, ((Number) p2).intValue());
        return Unit.INSTANCE;
    }
}
