package w0;

import androidx.compose.ui.unit.Velocity;

import kotlin.coroutines.Continuation;

public interface a_2 {
    /**
     * Ignores the source and the time range; every call yields the boxed Velocity.Zero.
     */
    static Object i0(a_2 source, long startEpochMillis, long endEpochMillis, Continuation<? super Velocity> continuation) {
        return W0Calls.zeroVelocity();
    }

    static Object t0(a_2 source, long currentEpochMillis, Continuation<? super Velocity> continuation) {
        return W0Calls.zeroVelocity();
    }

    default Object A0(long currentEpochMillis, Continuation<? super Velocity> continuation) {
        return t0(this, currentEpochMillis, continuation);
    }

    /**
     * A1 and V0 ignore all their arguments and return Offset.Zero unchanged.
     */
    default long A1(long startEpochMillis, long nowEpochMillis, int durationDays) {
        return W0Calls.zeroOffset();
    }

    default long V0(long epochMillis, int durationDays) {
        return W0Calls.zeroOffset();
    }

    default Object h0(long startEpochMillis, long endEpochMillis, Continuation<? super Velocity> continuation) {
        return i0(this, startEpochMillis, endEpochMillis, continuation);
    }
}
