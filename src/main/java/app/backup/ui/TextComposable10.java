package app.backup.ui;


import de.garverex.android.map.R;
import androidx.compose.ui.res.StringResources_androidKt;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class TextComposable10 implements Function2 {
    public static final TextComposable10 INSTANCE = new TextComposable10();

    TextComposable10() {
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
                ComposerKt.traceEventStart(1416174168, $changed, -1, "de.garverex.android.applib.backup.ui.ComposableSingletons$BackupDumpRestoreActivityKt.lambda-10.<anonymous> (BackupDumpRestoreActivity.kt:559)");
            }
            // Only the text from R.string.dialogTitle is supplied. All other arguments are
            // left at zero or null, with the final mask 0x1fffe.
            BackupComposeCallsKt.BackupText(StringResources_androidKt.stringResource(R.string.dialogTitle, $composer, 0), $composer, 0);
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
