/*
 * Reports whether the calling thread's looper is the main looper.
 */
package app.thread;

import android.os.Looper;

public final class MainThreadUtils {
    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }
}
