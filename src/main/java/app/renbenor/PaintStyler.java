package app.renbenor;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import de.garverex.riwajump.model.style.ColorModel;

/**
 * Utility class for applying styles and colors to Android Paint objects.
 * <p>
 * This utility class handles conversion of various color and font representations
 * into Android's Paint object format. It supports:
 * - Color models
 * - Integer and string color representations
 * - RGB format specifications
 * - Hexadecimal color codes (#RRGGBB or #AARRGGBB)
 * - Font specifications with weight and style
 * </p>
 */
public class PaintStyler {

    /**
     * Applies a color model to a Paint object.
     * 
     * @param paint The paint object to modify
     * @param jumpColor The color model to apply
     * @return The modified paint object (same as input paint)
     */
	public static Paint applyColor(Paint paint, ColorModel jumpColor) {
        if (jumpColor != null) paint.setARGB(jumpColor.getAlpha(), jumpColor.getRed(), jumpColor.getGreen(), jumpColor.getBlue());
        return paint;
    }

    /**
     * Applies a color value to a Paint object, supporting multiple color formats.
     * <p>
     * Supported color value formats:
     * <ul>
     *   <li>Number: Color int value (e.g., Color.RED)</li>
     *   <li>String (hex): "#RRGGBB" (6 chars + #) or "#AARRGGBB" (8 chars + #)</li>
     *   <li>String (RGB): "r,g,b" format (e.g., "255,0,0" for red)</li>
     * </ul>
     * The paint's alpha is always preserved.
     * </p>
     * 
     * @param paint The paint object to modify
     * @param colorValue The color value to apply (Number, hex String, or RGB String)
     * @return true if the color was successfully applied, false otherwise
     */
	public static boolean applyColorValue(final Paint paint, final Object colorValue) {
		if (colorValue == null) return false;
		boolean ok = false;
		// The alpha is saved first and put back at the end, so every colour path, including an
		// ARGB int or an "#aarrggbb" string, keeps the paint's existing transparency.
		int alpha = paint.getAlpha();
		if (colorValue instanceof Number) {
			paint.setColor(((Number) colorValue).intValue());
			ok = true;
		} else if (colorValue instanceof String) {
			String cs = (String) colorValue;
			// supports: "#rrggbb", "#aarrggbb" and "r,g,b"
			if (cs.startsWith("#") && (cs.length() == 7 || cs.length() == 9)) {
				try {
					paint.setColor(Color.parseColor(cs));
					ok = true;
				} catch (NumberFormatException e) {}
			} else {
				String[] parts = cs.split(",");
				if (parts.length == 3) {
					try {
						int r = Integer.parseInt(parts[0].trim());
						int g = Integer.parseInt(parts[1].trim());
						int b = Integer.parseInt(parts[2].trim());
						// Components are not range-checked here, so values such as 300 reach
						// setARGB unchanged.
						paint.setARGB(255, r, g, b);
						ok = true;
					} catch (NumberFormatException e) {}
				}
			}
		}
		paint.setAlpha(alpha);
		return ok;
	}

    /**
     * Applies a font specification to a Paint object.
     * <p>
     * The font specification can be either:
     * - Simple: font name only (e.g., "sans-serif")
     * - Extended: font name with weight/style (e.g., "sans-serif|bold", "Arial|italic")
     * </p>
     * <p>
     * Supported weight/style values:
     * <ul>
     *   <li>"bold" - Bold weight</li>
     *   <li>"italic" - Italic style</li>
     *   <li>Other values are ignored (normal style)</li>
     * </ul>
     * </p>
     * 
     * @param paint The paint object to modify
     * @param font Font specification string
     * @return true if the font was successfully applied, false otherwise
     */
	public static boolean applyFont(Paint paint, String font) {
		if (font == null || font.isEmpty()) return false;
		boolean ok = false;

		try {
			String fontName;

			// supports font names like "name|extra"
			String[] f = font.split("\\|");
			int style = Typeface.NORMAL;

			if (f.length > 1) {
				if (f[1].equalsIgnoreCase("bold")) style = Typeface.BOLD;
				// When the extra part is neither "bold" nor "italic" the style stays NORMAL, and
				// anything after a second '|' is ignored.
				if (f[1].equalsIgnoreCase("italic")) style = Typeface.ITALIC;
			}

			fontName = f[0];

			paint.setTypeface(Typeface.create(fontName, style));
			ok = true;
		} catch (Exception e) {}

		return ok;
	}
}
