package w0;

import D0.j_2;

public final class d_2 {
    /**
     * Builds a new c_2 on every call; nothing is cached or shared.
     */
    public static final j_2 a(a_2 source, b_2 base) {
        return new c_2(source, base);
    }
}
