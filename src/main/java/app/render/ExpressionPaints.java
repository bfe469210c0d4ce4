/*
 * Evaluates a feature-bound script expression through the cache and applies the result to a Paint:
 * fills take the evaluated object as a color value, strokes take the evaluated string.
 */
package app.render;

import app.renbenor.PaintStyler;

import android.graphics.Paint;

import de.garverex.android.feature.Feature;
import de.garverex.android.feature.bsh.FeatBshCache;

public class ExpressionPaints {

	public static boolean evaluateFill(FeatBshCache scriptCache, String evaluated, Paint paint, Feature feature) {

		Object evalObj = scriptCache.evaluateObject(evaluated, feature, null);
		return PaintStyler.applyColorValue(paint, evalObj);
	}

	public static boolean evaluateStroke(FeatBshCache scriptCache, String evaluated, Paint paint, Feature feature) {

		String style = scriptCache.evaluateString(evaluated, feature, null);
		// The stroke string goes through applyFont, not a color setter, and its boolean is
		// returned unchanged.
		return PaintStyler.applyFont(paint, style);
	}
}
