package app.backup.ui;


import de.garverex.android.map.R;
import G0.i_2;

import K.b_2;

import P.E_2;

import S.m_2;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class IconComposable9 implements Function2 {
    public static final IconComposable9 INSTANCE = new IconComposable9();

    IconComposable9() {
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
                S.p_2.S(1244713479, $changed, -1, "de.garverex.android.applib.backup.ui.ComposableSingletons$BackupDumpRestoreActivityKt.lambda-9.<anonymous> (BackupDumpRestoreActivity.kt:375)");
            }
            // The description reuses R.string.tertiaryActionLabel, the same string as
            // TextComposable8.
            E_2.b(N.b_2.a(b_2.b_3.a), i_2.b(R.string.tertiaryActionLabel, $composer, 0), null, 0L, $composer, 0, 0xC);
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
