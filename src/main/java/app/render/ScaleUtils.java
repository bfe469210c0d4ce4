/*
 * Converts sizes between points, pixels and map units using display metrics kept in static fields.
 * densityScaled depends on loadDensity having been called; until then density is zero and every
 * result is the 0.5 fallback. getXdpi reads the display once and reuses that value on later calls,
 * whatever context is passed.
 */
package app.render;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import org.locationtech.jts.geom.Envelope;

import projection.Projection;

public class ScaleUtils {

	private static float density;
	private static float cachedXdpi = -1;

	public static float densityScaled(float pt) {
		// A product of zero, for example pt 0 or a density not yet loaded, is replaced by 0.5.
		float scaled = pt * density;
		if (scaled == 0)
			return 0.5f;
		return scaled;
	}

	/**
	 * Scales a line width either by the map scale (meter units, at least one
	 * density scaled pixel) or by the screen density.
	 */
	public static float scaleLineWidth(float num, boolean meter,  MapViewport transform, int meterPerMapUnit) {

		if (num == 0)
			return 0;

		float xdpi;
		float defaultLineWidth = ScaleUtils.densityScaled(1f);

		// Worked example: num 2 at scale 0.5 gives 1. At density 2 the minimum is 2, so 2 is
		// returned, or -2 for num -2, keeping the sign.
		if (meter) {
			float check = num * (float) transform.getScale();
			if (num < 0) {
				if (Math.abs(check) < defaultLineWidth)
					check = defaultLineWidth * -1;
			} else {
				if (check < defaultLineWidth)
					check = defaultLineWidth;
			}
			return check;
		} else {
			// This is float division. For example, num 1 with meterPerMapUnit 160 gives 1 before
			// density scaling.
			xdpi = 160f * num / meterPerMapUnit;
			return ScaleUtils.densityScaled(xdpi);
		}
	}

	public static double scaleForView(View view, Envelope rect, Projection proj) {

		float xdpi = getXdpi(view.getContext());

		double meterPerUnit = proj != null ? proj.getUnitFactor() : (2.54 / 1);

		double width = view.getWidth();
		double realWidth = meterPerUnit / xdpi * width;
		// The envelope width divided by the computed on-screen width gives the returned
		// denominator.
		double scaleDenominator = rect.getWidth() / realWidth;
		return scaleDenominator;
	}

	public static double scaleForContext(Context context, double scale, Projection proj) {

		float xdpi = getXdpi(context);

		double meterPerUnit = proj != null ? proj.getUnitFactor() : (2.54 / 1);

		double realWidth = xdpi / (meterPerUnit * scale);
		return realWidth;
	}

	public static float getXdpi(Context context) {
		
		// -1 marks the unread state, so the first caller's context decides the cached value.
		if (cachedXdpi == -1) {
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(dm);
	
			cachedXdpi = dm.xdpi;
		}
		return cachedXdpi;
	}

	public static float loadDensity(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		density = dm.density;
		return density;
	}

}
