package de.garverex.riwajump.model.util;

import de.garverex.riwajump.model.style.ColorModel;

import java.awt.Color;

/**
 * Util-Klasse, um einheitlich mit ColorModel zu arbeiten.
 * 
 */
public class ColorHelper {

	/** Keine Instanz zulassen */
	private ColorHelper() {
		// leer
	}

	/**
	 * The lower-case and upper-case constants point to the same instance. Any change to one shows
	 * through the other.
	 */
	public static final ColorModel white = new ColorModel(255, 255, 255);
	public static final ColorModel WHITE = ColorHelper.white;
	public static final ColorModel lightGray = new ColorModel(192, 192, 192);
	public static final ColorModel LIGHT_GRAY = ColorHelper.lightGray;
	public static final ColorModel gray = new ColorModel(128, 128, 128);
	public static final ColorModel GRAY = ColorHelper.gray;
	public static final ColorModel darkGray = new ColorModel(64, 64, 64);
	public static final ColorModel DARK_GRAY = ColorHelper.darkGray;
	public static final ColorModel black = new ColorModel(0, 0, 0);
	public static final ColorModel BLACK = ColorHelper.black;
	public static final ColorModel red = new ColorModel(255, 0, 0);
	public static final ColorModel RED = ColorHelper.red;
	public static final ColorModel pink = new ColorModel(255, 175, 175);
	public static final ColorModel PINK = ColorHelper.pink;
	public static final ColorModel orange = new ColorModel(255, 200, 0);
	public static final ColorModel ORANGE = ColorHelper.orange;
	public static final ColorModel yellow = new ColorModel(255, 255, 0);
	public static final ColorModel YELLOW = ColorHelper.yellow;
	public static final ColorModel green = new ColorModel(0, 255, 0);
	public static final ColorModel GREEN = ColorHelper.green;
	public static final ColorModel magenta = new ColorModel(255, 0, 255);
	public static final ColorModel MAGENTA = ColorHelper.magenta;
	public static final ColorModel cyan = new ColorModel(0, 255, 255);
	public static final ColorModel CYAN = ColorHelper.cyan;

	/**
	 * Benutze eine Color-Instanz um ein neues {@link ColorModel} zu erzeugen.
	 * 
	 * @param jcolor
	 *            die AWT Color
	 * @return {@link ColorModel}
	 */
	public static ColorModel fromColor(Color jcolor) {
		// Unlike the constants above, this keeps the AWT alpha, so a translucent Color stays
		// translucent.
		return new ColorModel(jcolor.getRed(), jcolor.getGreen(), jcolor.getBlue(), jcolor.getAlpha());
	}

	/**
	 * Liefert eine {@link ColorModel} Kopie mit dem angegebenen Alphawert.
	 * 
	 * @param color
	 *            die Farbe
	 * @param alpha
	 *            der Alphawert
	 * @return Neue Instanz mit verändertem Alphawert
	 */
	public static ColorModel getAlphaColorModel(ColorModel color, int alpha) {
		if (color == null) {
			return null;
		} else {
			// Red, green, blue and the Bsh value are carried over, and only alpha changes. The
			// alpha is not checked here. A null color gives null instead of throwing.
			return new ColorModel(color.getRed(), color.getGreen(), color.getBlue(), alpha, color.getBsh());
		}
	}
}
