/*
 * Holds the settings for drawing text labels: the label expression, orientation and height,
 * translation offsets and units, flags for points, lines and areas, font, text and background
 * colors, and one alignment per geometry kind. It is serializable and mapped to the XStream alias
 * txtStyle. Every setter stores its value and then calls the inherited fireModelChanged with a key
 * equal to the field name and the new value. Cloning gives the copy its own FontModel; colors and
 * strings are left to the inherited clone.
 */
package de.garverex.riwajump.model.style;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

/**
 * Model class for the style "text".
 * 
 */
@XStreamAlias("txtStyle")
public class TextStyleModel extends StyleModel implements Serializable {

	private static final long serialVersionUID = 1L;


	/**
	 * The nine alignment codes form a 3×3 grid numbered row by row, top row first: code = 3 × row
	 * + column + 1 with both counted from 0, so RIGHT_CENTER is 3 × 1 + 2 + 1 = 6. Being static,
	 * they are not part of any instance's serialized state.
	 */
	public static final transient int LEFT_TOP = 1;

	public static final transient int CENTER_TOP = 2;

	public static final transient int RIGHT_TOP = 3;

	public static final transient int LEFT_CENTER = 4;

	public static final transient int CENTER_CENTER = 5;

	public static final transient int RIGHT_CENTER = 6;

	public static final transient int LEFT_BOTTOM = 7;

	public static final transient int CENTER_BOTTOM = 8;

	public static final transient int RIGHT_BOTTOM = 9;

	/**
	 * Starts as true, whereas VertexStyleModel starts disabled.
	 */
	private boolean enabled = true;
	/*
	 * Text
	 */

	private String strText = "\"text\"";

	/**
	 * Orientation and height are kept as free text and start empty; nothing in this class checks
	 * or parses them.
	 */
	private String strOrient = "";

	private String strHeight = "";

	/*
	 * Position
	 */

	private boolean bolTransInOri = false;

	/**
	 * The offsets are strings defaulting to "0" and are stored without validation, so readers must
	 * parse them.
	 */
	private String strTransLeft = "0";

	private String strTransTop = "0";

	/**
	 * Unit selections are integer codes, all 0 by default, stored without any range check.
	 */
	private int intUnitOrient = 0;

	private int intUnitLength = 0;

	private int intUnitLengthText = 0;

	private boolean bolOverlapping = false;

	/*
	 * Point
	 */

	private boolean bolShowPoint = true;

	private boolean bolOnlyLabelFirstPoint = false;

	/*
	 * Line
	 */

	private boolean bolShowLine = false;

	/*
	 * Area
	 */

	private boolean bolShowArea = false;

	/*
	 * Font
	 */

	private static final transient String INITIAL_FONT_FAMILY = "Liberation Sans";

	/**
	 * These defaults serve twice: for the initial fontText and as the fallback in clone when
	 * fontText is null.
	 */
	private static final transient int INITIAL_FONT_STYLE = 0;

	private static final transient int INITIAL_FONT_SIZE = 12;

	private FontModel fontText = new FontModel(INITIAL_FONT_FAMILY, INITIAL_FONT_STYLE, INITIAL_FONT_SIZE);

	/**
	 * Starts as the shared ColorModel.BLACK reference; setColorText replaces the reference rather
	 * than changing that object.
	 */
	private ColorModel colorText = ColorModel.BLACK;

	/*
	 * Background on text
	 */

	private boolean bolOpaque = false;

	private ColorModel colorOpaque = ColorModel.WHITE;

	/*
	 * Some parameters
	 */

	private String alignPoint = "" + TextStyleModel.CENTER_CENTER;

	private String alignLine = "" + TextStyleModel.CENTER_CENTER;

	private String alignArea = "" + TextStyleModel.CENTER_CENTER;

	/**
	 * Position and multi-geometry options are plain integer codes defaulting to 0, stored without
	 * range checks.
	 */
	private int intPosArea = 0;

	private int intPosLine = 0;

	private int intMultiLine = 0;

	private int intMultiPolygon = 0;

	/**
	 * Builds a new FontModel from the current name, style and size so the copy and the original
	 * never share a font object; going through setFontText also fires a fontText change on the
	 * copy.
	 */
	public TextStyleModel clone() throws CloneNotSupportedException {
		TextStyleModel clone = (TextStyleModel) super.clone();
		// A null font becomes the default family, style 0 and size 12 in the copy, so a clone
		// never has a null font even when the original does.
		if (this.fontText != null)
			clone.setFontText(new FontModel(this.fontText.getName(), this.fontText.getStyle(), this.fontText.getSize()));
		else
			clone.setFontText(new FontModel(INITIAL_FONT_FAMILY, INITIAL_FONT_STYLE, INITIAL_FONT_SIZE));
		return clone;
	}

	public String getAlignArea() {
		return this.alignArea;
	}

	public String getAlignLine() {
		return this.alignLine;
	}

	public String getAlignPoint() {
		return this.alignPoint;
	}

	public ColorModel getColorOpaque() {
		return this.colorOpaque;
	}

	public ColorModel getColorText() {
		return this.colorText;
	}

	public FontModel getFontText() {
		return this.fontText;
	}

	public int getIntMultiLine() {
		return this.intMultiLine;
	}

	public int getIntMultiPolygon() {
		return this.intMultiPolygon;
	}

	public int getIntPosArea() {
		return this.intPosArea;
	}

	public int getIntPosLine() {
		return this.intPosLine;
	}

	public int getIntUnitLength() {
		return this.intUnitLength;
	}

	public int getIntUnitLengthText() {
		return this.intUnitLengthText;
	}

	public int getIntUnitOrient() {
		return this.intUnitOrient;
	}

	public String getStrHeight() {
		return this.strHeight;
	}

	public String getStrOrient() {
		return this.strOrient;
	}

	public String getStrText() {
		return this.strText;
	}

	public String getStrTransLeft() {
		return this.strTransLeft;
	}

	public String getStrTransTop() {
		return this.strTransTop;
	}

	public boolean isBolOnlyLabelFirstPoint() {
		return this.bolOnlyLabelFirstPoint;
	}

	public boolean isBolOpaque() {
		return this.bolOpaque;
	}

	public boolean isBolOverlapping() {
		return this.bolOverlapping;
	}

	public boolean isBolShowArea() {
		return this.bolShowArea;
	}

	public boolean isBolShowLine() {
		return this.bolShowLine;
	}

	public boolean isBolShowPoint() {
		return this.bolShowPoint;
	}

	public boolean isBolTransInOri() {
		return this.bolTransInOri;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * Each setter assigns first and calls fireModelChanged afterwards, so the new value is already
	 * stored when the change is reported; no setter validates or copies its argument.
	 */
	public void setAlignArea(String alignArea) {
		this.alignArea = alignArea;
		this.fireModelChanged("alignArea", alignArea);
	}

	public void setAlignLine(String alignLine) {
		this.alignLine = alignLine;
		this.fireModelChanged("alignLine", alignLine);
	}

	public void setAlignPoint(String alignPoint) {
		this.alignPoint = alignPoint;
		this.fireModelChanged("alignPoint", alignPoint);
	}

	public void setBolOnlyLabelFirstPoint(boolean bolOnlyLabelFirstPoint) {
		this.bolOnlyLabelFirstPoint = bolOnlyLabelFirstPoint;
		this.fireModelChanged("bolOnlyLabelFirstPoint", bolOnlyLabelFirstPoint);

	}

	public void setBolOpaque(boolean bolOpaque) {
		this.bolOpaque = bolOpaque;
		this.fireModelChanged("bolOpaque", bolOpaque);
	}

	public void setBolOverlapping(boolean bolOverlapping) {
		this.bolOverlapping = bolOverlapping;
		this.fireModelChanged("bolOverlapping", bolOverlapping);
	}

	public void setBolShowArea(boolean bolShowArea) {
		this.bolShowArea = bolShowArea;
		this.fireModelChanged("bolShowArea", bolShowArea);
	}

	public void setBolShowLine(boolean bolShowLine) {
		this.bolShowLine = bolShowLine;
		this.fireModelChanged("bolShowLine", bolShowLine);
	}

	public void setBolShowPoint(boolean bolShowPoint) {
		this.bolShowPoint = bolShowPoint;
		this.fireModelChanged("bolShowPoint", bolShowPoint);
	}

	public void setBolTransInOri(boolean bolTransInOri) {
		this.bolTransInOri = bolTransInOri;
		this.fireModelChanged("bolTransInOri", bolTransInOri);
	}

	public void setColorOpaque(ColorModel colorOpaque) {
		this.colorOpaque = colorOpaque;
		this.fireModelChanged("colorOpaque", colorOpaque);
	}

	public void setColorText(ColorModel colorText) {
		this.colorText = colorText;
		this.fireModelChanged("colorText", colorText);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		this.fireModelChanged("enabled", enabled);
	}

	/**
	 * The FontModel passed in is stored by reference, unlike clone, which builds a fresh one.
	 */
	public void setFontText(FontModel aretTextFont) {
		this.fontText = aretTextFont;
		this.fireModelChanged("fontText", aretTextFont);
	}

	public void setIntMultiLine(int intMultiLine) {
		this.intMultiLine = intMultiLine;
		this.fireModelChanged("intMultiLine", intMultiLine);
	}

	public void setIntMultiPolygon(int intMultiPolygon) {
		this.intMultiPolygon = intMultiPolygon;
		this.fireModelChanged("intMultiPolygon", intMultiPolygon);
	}

	public void setIntPosArea(int intPosArea) {
		this.intPosArea = intPosArea;
		this.fireModelChanged("intPosArea", intPosArea);
	}

	public void setIntPosLine(int intPosLine) {
		this.intPosLine = intPosLine;
		this.fireModelChanged("intPosLine", intPosLine);
	}

	public void setIntUnitLength(int intUnitLength) {
		this.intUnitLength = intUnitLength;
		this.fireModelChanged("intUnitLength", intUnitLength);
	}

	public void setIntUnitLengthText(int intUnitLengthText) {
		this.intUnitLengthText = intUnitLengthText;
		this.fireModelChanged("intUnitLengthText", intUnitLengthText);
	}

	public void setIntUnitOrient(int intUnitOrient) {
		this.intUnitOrient = intUnitOrient;
		this.fireModelChanged("intUnitOrient", intUnitOrient);
	}

	public void setStrHeight(String strHeight) {
		this.strHeight = strHeight;
		this.fireModelChanged("strHeight", strHeight);
	}

	public void setStrOrient(String strOrient) {
		this.strOrient = strOrient;
		this.fireModelChanged("strOrient", strOrient);
	}

	public void setStrText(String strText) {
		this.strText = strText;
		this.fireModelChanged("strText", strText);
	}

	public void setStrTransLeft(String strTransLeft) {
		this.strTransLeft = strTransLeft;
		this.fireModelChanged("strTransLeft", strTransLeft);
	}

	public void setStrTransTop(String strTransTop) {
		this.strTransTop = strTransTop;
		this.fireModelChanged("strTransTop", strTransTop);
	}

	@Override
	public void cleanUp() {

	}
}
