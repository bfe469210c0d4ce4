package app.backup.ui;


import de.garverex.android.map.R;
import androidx.compose.ui.res.StringResources_androidKt;

import androidx.compose.material.icons.Icons;

import androidx.compose.material.icons.outlined.ShareKt;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class IconComposable2 implements Function2 {
    public static final IconComposable2 INSTANCE = new IconComposable2();

    IconComposable2() {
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
                ComposerKt.traceEventStart(-789001520, $changed, -1, "de.garverex.android.applib.backup.ui.ComposableSingletons$BackupDumpRestoreActivityKt.lambda-2.<anonymous> (BackupDumpRestoreActivity.kt:274)");
            }
            // The description comes from R.string.topBarActionDescription and is looked up
            // on each run of the body.
            BackupComposeCallsKt.BackupIcon(ShareKt.getShare(Icons.Outlined.INSTANCE), StringResources_androidKt.stringResource(R.string.topBarActionDescription, $composer, 0), $composer, 0);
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
