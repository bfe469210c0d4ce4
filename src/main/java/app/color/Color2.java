/*
 * Wraps a packed 64-bit color and decodes it through static methods that take the raw long. The
 * low 6 bits hold an id that indexes the ColorSpaces array. For id 0 the upper 32 bits carry 8-bit
 * alpha, red, green and blue at bits 56, 48, 40 and 32. For other ids, red, green and blue are
 * half-precision floats at bits 48, 32 and 16, and alpha is a 10-bit field at bit 6. The boxed
 * instance keeps only the raw value and forwards equals, hashCode and toString to the static
 * helpers, so boxed and raw forms agree.
 */
package app.color;

import app.colorspace.ColorSpace;
import app.colorspace.ColorSpaces;
import app.colorspace.ColorTransforms;

import kotlin.ULong;
import kotlin.UnsignedKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class Color2 {
    public static final Companion Companion = new Companion(null);
    private static final long BLACK = ColorMath.fromLong(4278190080L);
    private static final long DARK_GRAY = ColorMath.fromLong(4282664004L);
    private static final long GRAY = ColorMath.fromLong(4287137928L);
    private static final long LIGHT_GRAY = ColorMath.fromLong(4291611852L);
    private static final long WHITE = ColorMath.fromLong(4294967295L);
    private static final long RED = ColorMath.fromLong(4294901760L);
    private static final long GREEN = ColorMath.fromLong(4278255360L);
    private static final long BLUE = ColorMath.fromLong(4278190335L);
    private static final long YELLOW = ColorMath.fromLong(4294967040L);
    private static final long CYAN = ColorMath.fromLong(4278255615L);
    private static final long MAGENTA = ColorMath.fromLong(4294902015L);
    private static final long TRANSPARENT = ColorMath.fromInt(0);
    private static final long UNSPECIFIED = ColorMath.fromComponents(0.0F, 0.0F, 0.0F, 0.0F,
            ColorSpaces.INSTANCE.getUnspecified());
    private final long value;

    private Color2(long color) {
        this.value = color;
    }

    public static final Color2 box(long color) {
        return new Color2(color);
    }

    public static long unbox(long color) {
        return color;
    }

    /**
     * Compares raw packed values, so equal channels tagged with different color-space ids are
     * unequal.
     */
    public static boolean equalsImpl(long color, Object obj) {
        return (obj instanceof Color2) && color == ((Color2) obj).getValue();
    }

    public static final boolean sameBits(long color, long other) {
        return ULong.d(color, other);
    }

    public static final long getBlack() {
        return BLACK;
    }

    public static final long getBlue() {
        return BLUE;
    }

    public static final long getRed() {
        return RED;
    }

    public static final long getTransparent() {
        return TRANSPARENT;
    }

    public static final long getUnspecified() {
        return UNSPECIFIED;
    }

    public static final long getWhite() {
        return WHITE;
    }

    public static int hashOf(long color) {
        return ULong.f(color);
    }

    /**
     * Parameters arrive as alpha, red, green, blue but are passed on as red, green, blue, alpha,
     * and the source color's space is kept.
     */
    public static final long copy(long color, float alpha, float red, float green, float blue) {
        return ColorMath.fromComponents(red, green, blue, alpha, getColorSpace(color));
    }

    /**
     * Each set bit of i replaces one argument with the color's current component: 1 for alpha, 2
     * for red, 4 for green and 8 for blue. For example, i = 1 keeps the old alpha and uses the
     * given red, green and blue.
     */
    public static long copy(long color, float f, float f2, float f3, float f4, int i, Object obj) {
        if ((i & 1) != 0) {
            f = getAlpha(color);
        }
        if ((i & 2) != 0) {
            f2 = getRed(color);
        }
        float f5 = f2;
        if ((i & 4) != 0) {
            f3 = getGreen(color);
        }
        float f6 = f3;
        if ((i & 8) != 0) {
            f4 = getBlue(color);
        }
        return copy(color, f, f5, f6, f4);
    }

    /**
     * Connects the color's own space to destination and applies that transform to the packed
     * value.
     */
    public static final long convertTo(long color, ColorSpace destination) {
        return ColorTransforms.connect(getColorSpace(color), destination, 0, 2, null).transform(color);
    }

    // The low 6 bits hold the color space id; id 0 means 8-bit sRGB channels, otherwise half-float channels.
    public static final float getAlpha(long color) {
        // With id 0, an alpha byte of 0xFF gives 255 / 255 = 1.0. Otherwise the 10-bit field is
        // divided by 1023, so a field of 512 gives about 0.5.
        float alpha;
        float maxValue;
        if (ULong.a(0x3fL & color) == 0L) {
            alpha = (float) UnsignedKt.a(ULong.a(ULong.a(color >>> 56) & 0xffL));
            maxValue = 255.0F;
        } else {
            alpha = (float) UnsignedKt.a(ULong.a(ULong.a(color >>> 6) & 0x3ffL));
            maxValue = 1023.0F;
        }
        return alpha / maxValue;
    }

    public static final float getBlue(long color) {
        float blue;
        if (ULong.a(0x3fL & color) == 0L) {
            // For 8-bit colors, blue is the byte at bits 32–39 divided by 255.
            blue = (float) UnsignedKt.a(ULong.a(ULong.a(color >>> 32) & 0xffL)) / 255.0F;
        } else {
            // For other ids, blue is the half float in bits 16–31. It is widened here to a 32-bit
            // float bit by bit.
            short half = (short) (int) ULong.a(ULong.a(color >>> 16) & 0xffffL);
            int sign = 0x8000 & half;
            int exponent = (0xffff & half) >>> 10 & 0x1f;
            int mantissa = half & 0x3ff;
            int outMantissa;
            // A zero exponent with a nonzero mantissa is a subnormal half; it goes through
            // HalfFloat.denormalOffset and gets its sign afterwards. A zero mantissa falls through
            // to a signed zero.
            if (exponent == 0) {
                if (mantissa != 0) {
                    blue = Float.intBitsToFloat(mantissa + 1056964608) - HalfFloat.denormalOffset();
                    if (sign == 0) {
                        return blue;
                    }
                    return -blue;
                }
                exponent = 0;
                outMantissa = 0;
            } else {
                outMantissa = mantissa << 13;
                // Exponent 31 becomes the float exponent 255 (infinity or NaN), and a NaN payload
                // gets the top mantissa bit set. Other exponents are rebiased by 112 (127 − 15).
                // For example, 0x3C00 has exponent 15, which becomes 127, and mantissa 0, giving
                // 1.0.
                if (exponent == 31) {
                    exponent = 255;
                    if (outMantissa != 0) {
                        outMantissa |= 0x400000;
                    }
                } else {
                    exponent += 112;
                }
            }
            // The half's sign sits at bit 15, so shifting it by 16 puts it at float bit 31.
            blue = Float.intBitsToFloat(exponent << 23 | sign << 16 | outMantissa);
        }
        return blue;
    }

    public static final ColorSpace getColorSpace(long color) {
        ColorSpaces spaces = ColorSpaces.INSTANCE;
        // The id is 0–63. An id past the end of the array throws ArrayIndexOutOfBoundsException.
        int id = (int) ULong.a(color & 0x3fL);
        return spaces.getColorSpacesArray()[id];
    }

    public static final float getGreen(long color) {
        float green;
        // Same decoding as getBlue, using the byte at bits 40–47 or the half float at bits 32–47.
        if (ULong.a(0x3fL & color) == 0L) {
            green = (float) UnsignedKt.a(ULong.a(ULong.a(color >>> 40) & 0xffL)) / 255.0F;
        } else {
            short half = (short) (int) ULong.a(ULong.a(color >>> 32) & 0xffffL);
            int sign = 0x8000 & half;
            int exponent = (0xffff & half) >>> 10 & 0x1f;
            int mantissa = half & 0x3ff;
            int outMantissa;
            if (exponent == 0) {
                if (mantissa != 0) {
                    green = Float.intBitsToFloat(mantissa + 1056964608) - HalfFloat.denormalOffset();
                    if (sign == 0) {
                        return green;
                    }
                    return -green;
                }
                exponent = 0;
                outMantissa = 0;
            } else {
                outMantissa = mantissa << 13;
                if (exponent == 31) {
                    exponent = 255;
                    if (outMantissa != 0) {
                        outMantissa |= 0x400000;
                    }
                } else {
                    exponent += 112;
                }
            }
            green = Float.intBitsToFloat(exponent << 23 | sign << 16 | outMantissa);
        }
        return green;
    }

    public static final float getRed(long color) {
        float red;
        // Same decoding as getBlue, using bits 48–55 for 8-bit colors and the half float at bits
        // 48–63 otherwise. For example, a byte of 0x80 gives 128 / 255 ≈ 0.502.
        if (ULong.a(0x3fL & color) == 0L) {
            red = (float) UnsignedKt.a(ULong.a(ULong.a(color >>> 48) & 0xffL)) / 255.0F;
        } else {
            short half = (short) (int) ULong.a(ULong.a(color >>> 48) & 0xffffL);
            int sign = 0x8000 & half;
            int exponent = (0xffff & half) >>> 10 & 0x1f;
            int mantissa = half & 0x3ff;
            int outMantissa;
            if (exponent == 0) {
                if (mantissa != 0) {
                    red = Float.intBitsToFloat(mantissa + 1056964608) - HalfFloat.denormalOffset();
                    if (sign == 0) {
                        return red;
                    }
                    return -red;
                }
                exponent = 0;
                outMantissa = 0;
            } else {
                outMantissa = mantissa << 13;
                if (exponent == 31) {
                    exponent = 255;
                    if (outMantissa != 0) {
                        outMantissa |= 0x400000;
                    }
                } else {
                    exponent += 112;
                }
            }
            red = Float.intBitsToFloat(exponent << 23 | sign << 16 | outMantissa);
        }
        return red;
    }

    /**
     * Prints red, green, blue and alpha, followed by the color space name.
     */
    public static String toStringImpl(long color) {
        return "Color(" + getRed(color) + ", " + getGreen(color) + ", " + getBlue(color) + ", " + getAlpha(color)
                + ", " + getColorSpace(color).getName() + ")";
    }

    /**
     * Forwards each constant getter to the matching static getter on the outer class.
     */
    public static final class Companion {
        private Companion() {
        }

        public final long getBlack() {
            return Color2.getBlack();
        }

        public final long getBlue() {
            return Color2.getBlue();
        }

        public final long getRed() {
            return Color2.getRed();
        }

        public final long getTransparent() {
            return Color2.getTransparent();
        }

        public final long getUnspecified() {
            return Color2.getUnspecified();
        }

        public final long getWhite() {
            return Color2.getWhite();
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public final long getValue() {
        return this.value;
    }

    @Override
    public boolean equals(Object obj) {
        return equalsImpl(this.value, obj);
    }

    @Override
    public int hashCode() {
        return hashOf(this.value);
    }

    @Override
    public String toString() {
        return toStringImpl(this.value);
    }
}
