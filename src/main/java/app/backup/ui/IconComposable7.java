package app.backup.ui;


import de.garverex.android.map.R;
import G0.i_2;

import K.b_2;

import P.E_2;

import S.m_2;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class IconComposable7 implements Function2 {
    public static final IconComposable7 INSTANCE = new IconComposable7();

    IconComposable7() {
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
                S.p_2.S(-703016954, $changed, -1, "de.garverex.android.applib.backup.ui.ComposableSingletons$BackupDumpRestoreActivityKt.lambda-7.<anonymous> (BackupDumpRestoreActivity.kt:361)");
            }
            // The description reuses R.string.secondaryActionLabel, the same string as
            // TextComposable6.
            E_2.b(N.a_2.a(b_2.b_3.a), i_2.b(R.string.secondaryActionLabel, $composer, 0), null, 0L, $composer, 0, 0xC);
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
