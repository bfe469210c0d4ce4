/*
 * Integer constants built through the identity function c, so b is 1, c is 2 and f is 3; a()
 * returns 2, b() returns 1, d tests two values for equality, and the nested a_2 instance forwards
 * to the same two getters.
 */
package w0;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class e_2 {
    public static final a_2 a = new a_2(null);
    private static final int b = c(1);
    private static final int c = c(2);
    private static final int d = e_2.b;
    private static final int e = e_2.c;
    private static final int f = c(3);
    private static final int g = e_2.d;

    public static final int a() {
        return c;
    }

    public static final int b() {
        return b;
    }

    public static int c(int value) {
        return value;
    }

    public static final boolean d(int first, int second) {
        return first == second;
    }

    public static final class a_2 {
        private a_2() {}

        public a_2(DefaultConstructorMarker marker) {
            this();
        }

        public final int a() {
            return e_2.a();
        }

        public final int b() {
            return e_2.b();
        }
    }
}
