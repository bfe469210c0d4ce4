package app.backup.ui;

import S.m_2;

import a0.c_2;

import g5.B_2;

import t5.p_2;

/**
 * Holds one wrapped instance of each composable singleton, created once at class load and shared
 * by all callers.
 */
public final class BackupDumpRestoreComposables {
    public static final BackupDumpRestoreComposables INSTANCE = new BackupDumpRestoreComposables();
    /**
     * The integer key passed to c_2.b matches the first argument to S.p_2.S in the wrapped class.
     * Change both together so the keys stay equal.
     */
    private static p_2<m_2, Integer, B_2> lambda1 = (p_2<m_2, Integer, B_2>) (p_2) c_2.b(-1874571007, false, BackIconComposable.INSTANCE);
    private static p_2<m_2, Integer, B_2> lambda2 = (p_2<m_2, Integer, B_2>) (p_2) c_2.b(-789001520, false, IconComposable2.INSTANCE);
    private static p_2<m_2, Integer, B_2> lambda3 = (p_2<m_2, Integer, B_2>) (p_2) c_2.b(-946435964, false, IconComposable3.INSTANCE);
    private static p_2<m_2, Integer, B_2> lambda4 = (p_2<m_2, Integer, B_2>) (p_2) c_2.b(1805969804, false, TextComposable4.INSTANCE);
    private static p_2<m_2, Integer, B_2> lambda5 = (p_2<m_2, Integer, B_2>) (p_2) c_2.b(-367445169, false, IconComposable5.INSTANCE);
    private static p_2<m_2, Integer, B_2> lambda6 = (p_2<m_2, Integer, B_2>) (p_2) c_2.b(594666243, false, TextComposable6.INSTANCE);
    private static p_2<m_2, Integer, B_2> lambda7 = (p_2<m_2, Integer, B_2>) (p_2) c_2.b(-703016954, false, IconComposable7.INSTANCE);
    private static p_2<m_2, Integer, B_2> lambda8 = (p_2<m_2, Integer, B_2>) (p_2) c_2.b(-1752570620, false, TextComposable8.INSTANCE);
    private static p_2<m_2, Integer, B_2> lambda9 = (p_2<m_2, Integer, B_2>) (p_2) c_2.b(1244713479, false, IconComposable9.INSTANCE);
    private static p_2<m_2, Integer, B_2> lambda10 = (p_2<m_2, Integer, B_2>) (p_2) c_2.b(1416174168, false, TextComposable10.INSTANCE);
    private static p_2<m_2, Integer, B_2> lambda11 = (p_2<m_2, Integer, B_2>) (p_2) c_2.b(374928039, false, TextComposable11.INSTANCE);
    private static p_2<m_2, Integer, B_2> lambda12 = (p_2<m_2, Integer, B_2>) (p_2) c_2.b(921320680, false, TextComposable12.INSTANCE);

    /**
     * The getters return the shared static instances and never create new ones.
     */
    public final p_2<m_2, Integer, B_2> getLambda1() {
        return lambda1;
    }

    public final p_2<m_2, Integer, B_2> getLambda10() {
        return lambda10;
    }

    public final p_2<m_2, Integer, B_2> getLambda11() {
        return lambda11;
    }

    public final p_2<m_2, Integer, B_2> getLambda12() {
        return lambda12;
    }

    public final p_2<m_2, Integer, B_2> getLambda2() {
        return lambda2;
    }

    public final p_2<m_2, Integer, B_2> getLambda3() {
        return lambda3;
    }

    public final p_2<m_2, Integer, B_2> getLambda4() {
        return lambda4;
    }

    public final p_2<m_2, Integer, B_2> getLambda5() {
        return lambda5;
    }

    public final p_2<m_2, Integer, B_2> getLambda6() {
        return lambda6;
    }

    public final p_2<m_2, Integer, B_2> getLambda7() {
        return lambda7;
    }

    public final p_2<m_2, Integer, B_2> getLambda8() {
        return lambda8;
    }

    public final p_2<m_2, Integer, B_2> getLambda9() {
        return lambda9;
    }
}
