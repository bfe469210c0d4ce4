package app.backup.ui;


import de.garverex.android.map.R;
import androidx.compose.ui.res.StringResources_androidKt;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class TextComposable6 implements Function2 {
    public static final TextComposable6 INSTANCE = new TextComposable6();

    TextComposable6() {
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
                ComposerKt.traceEventStart(594666243, $changed, -1, "de.garverex.android.applib.backup.ui.ComposableSingletons$BackupDumpRestoreActivityKt.lambda-6.<anonymous> (BackupDumpRestoreActivity.kt:355)");
            }
            // R.string.secondaryActionLabel is shared with IconComposable7, so renaming it
            // changes both entries.
            BackupComposeCallsKt.BackupText(StringResources_androidKt.stringResource(R.string.secondaryActionLabel, $composer, 0), $composer, 0);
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
