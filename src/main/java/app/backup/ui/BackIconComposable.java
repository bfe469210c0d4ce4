package app.backup.ui;

import P.E_2;

import S.m_2;

import kotlin.Unit;

import kotlin.jvm.functions.Function2;

final class BackIconComposable implements Function2 {
    public static final BackIconComposable INSTANCE = new BackIconComposable();

    BackIconComposable() {
    }

    /**
     * When the low two bits of $changed equal 2 and $composer.u() is true, only $composer.y() runs
     * and the body is skipped.
     */
    public final void compose(m_2 $composer, int $changed) {
        if (($changed & 3) == 2 && $composer.u()) {
            $composer.y();
        } else {
            // The S.p_2.S and S.p_2.R calls run only when S.p_2.J() holds, and they must stay
            // paired around the body.
            if (S.p_2.J()) {
                S.p_2.S(-1874571007, $changed, -1, "de.garverex.android.applib.backup.ui.ComposableSingletons$BackupDumpRestoreActivityKt.lambda-1.<anonymous> (BackupDumpRestoreActivity.kt:263)");
            }
            // The literal "Back" is passed instead of a string resource, unlike the other icons in
            // this screen.
            E_2.b(L.a_2.a(K.a_2.a), "Back", null, 0L, $composer, 0x30, 0xC);
            if (S.p_2.J()) {
                S.p_2.R();
            }
        }
    }

    /**
     * Adapts the generic two-argument call, whose second argument must be a Number, and always
     * returns Unit.INSTANCE.
     */
    @Override
    public Object invoke(Object p1, Object p2) {
        compose((m_2) p1, ((Number) p2).intValue());
        return Unit.INSTANCE;
    }
}
