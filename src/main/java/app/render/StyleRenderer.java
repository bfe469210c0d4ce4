/*
 * Builds the fill and stroke paints, the line width and the dash pattern for one style model once,
 * at construction, and collects the features drawn with that style. The constructor parses the
 * width and pattern from strings. A bad width keeps 1 and sets the invalid flag, and a bad pattern
 * leaves no dash array. Features are added one at a time or set as a list, and getFeatures hands
 * out a read-only view, or null when there are none.
 */
package app.render;

import app.renbenor.PaintStyler;

import android.graphics.Paint;

import de.garverex.android.feature.Feature;
import de.garverex.riwajump.model.style.BasicStyleModel;
import de.garverex.riwajump.model.style.LineStyleModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import logging.Logger;
import org.tinylog.Level;

public class StyleRenderer {

	private List<Feature> features;
	private final BasicStyleModel styleModel;
	private final Paint fillPaint;
	private Paint linePaint;
	private float[] linePattern;
	private float lineWidth = 1;
	private String name;
	private boolean scaledByLength;
	private boolean lineWidthInvalid;

	public StyleRenderer(BasicStyleModel styleModel) {

		this.styleModel = styleModel;

		// With neither fill nor line rendering, both paints stay null.
		if (styleModel.isRenderingFill() || styleModel.doesRenderLine()) {
			if (styleModel.isRenderingFill()) {
				fillPaint = new Paint();
				fillPaint.setStyle(Paint.Style.FILL);
				PaintStyler.applyColor(fillPaint, styleModel.getFillColor());
			} else
				fillPaint = null;

			scaledByLength = styleModel.getLengthUnit() == 1;

			if (styleModel.doesRenderLine()) {
				linePaint = new Paint();
				linePaint.setStyle(Paint.Style.STROKE);
				linePaint.setStrokeJoin(Paint.Join.BEVEL);
				LineStyleModel lineBase = styleModel.getLineBase();
				// Without a line base, the stroke paint keeps its default color, the width stays 1
				// and no pattern is set.
				if (lineBase == null)
					return;

				PaintStyler.applyColor(linePaint, lineBase.getLineColor());
				try {
					lineWidth = Float.parseFloat(styleModel.getLineBase().getLineWidth());
				} catch (NumberFormatException e) {
					lineWidthInvalid = true;
				}
				if (styleModel.getLineBase().isRenderingLinePattern()) {
					applyLinePattern(styleModel.getLineBase().getLinePattern());
								}
			}
		} else {
			fillPaint = null;
		}
	}

	/**
	 * Accepts a bare number, for example 4 gives dash and gap {4, 4}, or a quoted list, for
	 * example "4,2" parsed to {4, 2}. Any other input leaves linePattern null.
	 */
	private void applyLinePattern(String pattern) {
		if (pattern == null || pattern.trim().length() == 0)
			return;

		try {
			float pv = Float.parseFloat(pattern);
			linePattern = new float[] { pv, pv };
			return;
		} catch (NumberFormatException e) {
			float[] result;
			// a quoted pattern holds a comma separated dash array
			if (pattern.startsWith("\"") && pattern.endsWith("\"")) {
				// A lone quote both starts and ends with a quote, so it must be caught before the
				// substring.
				if (pattern.length() == 1) {
					Logger.log("line pattern is single \"");
					return;
				}
				String subpattern = pattern.substring(1, pattern.length() - 1);
				
				if (!subpattern.contains("\"")) 
					result = parseDashArray(subpattern);
				else 
					return;
				
				linePattern = result;				
			}
		}
		
	}

	public void addFeature(Feature feature) {
		if (features == null)
			features = new ArrayList<Feature>();

		features.add(feature);
	}

	/**
	 * Returns null for blank or unusable input. A single number is doubled, an odd count such as
	 * 4,2,1 is rejected, and an even count is parsed in order.
	 */
	public float[] parseDashArray(String pattern) {
		if (pattern == null || pattern.trim().length() == 0)
			return null;
		
		float[]values;
		String[] split = pattern.split(",");
		// Input made only of commas splits into an empty array and lands here.
		if (split.length == 0) {
			Logger.log(Level.WARN, "line pattern " + pattern + " is not valid.");
			return null;
		}
		if (split.length == 1) {
			float v;
			try {
				v = Float.parseFloat(split[0]);
				return new float[] {v, v};
			} catch (NumberFormatException e) {
				Logger.log("line pattern " + pattern + " is not a number.");
				return null;
			}
		}
		if (split.length % 2 > 0) {
			Logger.log("line pattern " + pattern + " has not even number of numbers.");
			return null;
		}
		values = new float[split.length];
		for (int i = 0; i < split.length; i++) {
			try {
				values[i] = Float.parseFloat(split[i]);
			} catch (NumberFormatException e) {
				Logger.log("line pattern " + pattern + " contains invalid number " + split[i]);
				return null;
			}			
		}
		return values;
	}

	public BasicStyleModel getStyleModel() {
		return styleModel;
	}

	public List<Feature> getFeatures() {
		// A missing list and an empty list both give null, so callers need only a null test.
		if (features == null || features.isEmpty())
			return null;

		return Collections.unmodifiableList(features);
	}

	public Paint getFillPaint() {
		return fillPaint;
	}

	public float[] getLinePattern() {
		return linePattern;
	}

	public Paint getLinePaint() {
		return linePaint;
	}

	public float getLineWidth() {
		return lineWidth;
	}

	public String getName() {
		return name;
	}

	public void setFeatures(List<Feature> features) {
		this.features = features;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isScaledByLength() {
		return scaledByLength;
	}

	public boolean isLineWidthInvalid() {
		return lineWidthInvalid;
	}
}
