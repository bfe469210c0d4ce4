package app.backup.ui;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;

import kotlin.jvm.functions.Function2;

final class BackIconComposable implements Function2 {
    public static final BackIconComposable INSTANCE = new BackIconComposable();

    BackIconComposable() {
    }

    /**
     * When the low two bits of $changed equal 2 and $composer.getSkipping() is true, only $composer.skipToGroupEnd() runs
     * and the body is skipped.
     */
    public final void compose(Composer $composer, int $changed) {
        if (($changed & 3) == 2 && $composer.getSkipping()) {
            $composer.skipToGroupEnd();
        } else {
            // The traceEventStart and traceEventEnd calls run only when ComposerKt.isTraceInProgress() holds, and they must stay
            // paired around the body.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1874571007, $changed, -1, "de.garverex.android.applib.backup.ui.ComposableSingletons$BackupDumpRestoreActivityKt.lambda-1.<anonymous> (BackupDumpRestoreActivity.kt:263)");
            }
            // The literal "Back" is passed instead of a string resource, unlike the other icons in
            // this screen.
            BackupComposeCallsKt.BackupIcon(androidx.compose.material.icons.automirrored.filled.ArrowBackKt.getArrowBack(androidx.compose.material.icons.Icons.AutoMirrored.Filled.INSTANCE), "Back", $composer, 0x30);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
    }

    /**
     * Adapts the generic two-argument call, whose second argument must be a Number, and always
     * returns Unit.INSTANCE.
     */
    @Override
    public Object invoke(Object p1, Object p2) {
        compose((Composer) p1, ((Number) p2).intValue());
        return Unit.INSTANCE;
    }
}
