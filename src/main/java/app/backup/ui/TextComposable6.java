package app.backup.ui;


import de.garverex.android.map.R;
import G0.i_2;

import P.r0_2;

import S.m_2;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class TextComposable6 implements Function2 {
    public static final TextComposable6 INSTANCE = new TextComposable6();

    TextComposable6() {
    }

    /**
     * When the low two bits of $changed equal 2 and $composer.u() is true, the body is skipped in
     * favor of $composer.y().
     */
    public final void compose(m_2 $composer, int $changed) {
        if (($changed & 3) == 2 && $composer.u()) {
            $composer.y();
        } else {
            if (S.p_2.J()) {
                S.p_2.S(594666243, $changed, -1, "de.garverex.android.applib.backup.ui.ComposableSingletons$BackupDumpRestoreActivityKt.lambda-6.<anonymous> (BackupDumpRestoreActivity.kt:355)");
            }
            // R.string.secondaryActionLabel is shared with IconComposable7, so renaming it
            // changes both entries.
            r0_2.b(i_2.b(R.string.secondaryActionLabel, $composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 0, 0, 0x1fffe);
            if (S.p_2.J()) {
                S.p_2.R();
            }
        }
    }

    @Override
    public Object invoke(Object p1, Object p2) {
        compose((m_2) p1, ((Number) p2).intValue());
        return Unit.INSTANCE;
    }
}
