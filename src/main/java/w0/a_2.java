package w0;

import W0.y_2;

import k0.g_2;

public interface a_2 {
    /**
     * Ignores the source and the time range; every call yields y_2.b(y_2.b.a()).
     */
    static Object i0(a_2 source, long startEpochMillis, long endEpochMillis, l5.e_2<? super y_2> continuation) {
        return y_2.b(y_2.b.a());
    }

    static Object t0(a_2 source, long currentEpochMillis, l5.e_2<? super y_2> continuation) {
        return y_2.b(y_2.b.a());
    }

    default Object A0(long currentEpochMillis, l5.e_2<? super y_2> continuation) {
        return t0(this, currentEpochMillis, continuation);
    }

    /**
     * A1 and V0 ignore all their arguments and return g_2.b.c() unchanged.
     */
    default long A1(long startEpochMillis, long nowEpochMillis, int durationDays) {
        return g_2.b.c();
    }

    default long V0(long epochMillis, int durationDays) {
        return g_2.b.c();
    }

    default Object h0(long startEpochMillis, long endEpochMillis, l5.e_2<? super y_2> continuation) {
        return i0(this, startEpochMillis, endEpochMillis, continuation);
    }
}
