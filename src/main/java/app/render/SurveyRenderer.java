/*
 * Keeps the line and polygon vertices of a survey in progress in static lists, and turns them into
 * JTS geometries, warning texts and measurement texts. It draws those vertices over the stored
 * unsynced points. Callers add or remove vertices through the static methods and can ask
 * getLineWarning or getPolygonWarning before using buildLineString or getPolygonGeometry;
 * clearType drops a list. getInstance creates the single renderer lazily, and the measurement text
 * methods read its context, so getInstance must have run first.
 */
package app.render;

import app.renbenor.MeasureFormatter;

import app.geometry.GeometryUtil;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import de.garverex.android.feature.Feature;
import de.garverex.riwajump.model.layerable.AbstractLayerableModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LinearRing;

import app.survey.GeometryRecord;
import app.survey.SurveyLayerModel;
import app.survey.SurveyManager;

import app.label.GeometryHelper;

import logging.Logger;

import app.map.AppConstants;

import app.task2.CancelToken;
import app.selection.RenderContext;

public class SurveyRenderer extends AbstractSymbolRenderer {

	private static SurveyRenderer instance;
	/**
	 * These lists are null until the first vertex is added and again after clearType; the
	 * has*Points methods treat null and empty alike.
	 */
	private static ArrayList<GeometryRecord> linePoints;
	private static ArrayList<GeometryRecord> polygonPoints;
	private final int vertexColor = Color.rgb(255, 255, 0);

	private final int strokeColor = Color.argb(255, 139, 69, 19);
	private final float handleSize;
	private boolean enabled = true;

	protected SurveyRenderer(AbstractLayerableModel layerModel, Context context) {
		super(layerModel, context);

		strokePaint.setStyle(Paint.Style.STROKE);
		// The int cast truncates, so 0.5 from an unloaded density becomes 0 and 7 is used instead.
		int strokeWidth = (int) ScaleUtils.densityScaled(3.5f);
		if (strokeWidth == 0) strokeWidth = 7;
		strokePaint.setStrokeWidth(strokeWidth);

		fillPaint.setStyle(Paint.Style.FILL);
		applyPaintColors();

		handleSize = symbolSize * 0.7f;
	}

	/**
	 * Stores the flag in the inherited highlight field and returns the previous value.
	 */
	public static boolean setSnapping(boolean snapOnAnyFeature) {			
		boolean before = highlight;
		highlight = snapOnAnyFeature;
		return before;
	}

	private void applyPaintColors() {
		fillPaint.setColor(strokeColor);
		fillPaint.setAlpha(255);
		strokePaint.setColor(strokeColor);
	}

	/**
	 * Creates the list on first use. Returns false without adding when isSameAsLast rejects the
	 * record; otherwise returns the result of add.
	 */
	public static boolean addLinePoint(GeometryRecord currPoint) {
		if (linePoints == null) {
			linePoints = new ArrayList<GeometryRecord>();
		}
		if (isSameAsLast(currPoint, linePoints))
			return false;
		return linePoints.add(currPoint);
	}

	public static boolean addPolygonPoint(GeometryRecord currPoint) {
		if (polygonPoints == null) {
			polygonPoints = new ArrayList<GeometryRecord>();
		}
		if (isSameAsLast(currPoint, polygonPoints))
			return false;
		return polygonPoints.add(currPoint);
	}

	/**
	 * Returns null when the line is usable; otherwise returns the string for the first failing
	 * check, in the order no points, one point, unusable line.
	 */
	public static String getLineWarning(Context context) {
		if (linePoints == null || linePoints.size() == 0)
			return context.getString(2131887007);		

		if (linePoints.size() == 1) {
			return context.getString(2131887027);
		}
		Geometry line = buildLineString();
		if (line == null || line.isEmpty() || !line.isValid())
			return context.getString(2131886710); 

		return null;
	}

	/**
	 * Checks run in order: point counts 0, 1 and 2, then whether a ring was built, is closed, is a
	 * simple ring and is valid, and finally the polygon itself. The first failure's string is
	 * returned, and null means usable.
	 */
	public static String getPolygonWarning(Context context) {
		if (polygonPoints == null || polygonPoints.size() == 0)
			return context.getString(2131887013);		

		if (polygonPoints.size() == 1) {
			return context.getString(2131887028);
		}
		if (polygonPoints.size() == 2) {
			return context.getString(2131887349);
		}
		LinearRing ring = buildLinearRing(polygonPoints);
		if (ring == null || ring.isEmpty())
			return context.getString(2131887014);		
		if (!ring.isClosed())
			return context.getString(2131887069);		
		if (!ring.isRing())
			return context.getString(2131887006);		
		if (!ring.isValid())
			return context.getString(2131887071);		
		Geometry poly = createPolygon2(ring);
		if (poly == null || poly.isEmpty() || !poly.isValid())
			return context.getString(2131887070); 

		return null;
	}

	/**
	 * At least two coordinates are required; a construction error is logged and gives null.
	 */
	public static Geometry buildLineString() {
		Coordinate[] coords = toCoordinates(linePoints);
		if (coords != null && coords.length > 1) {
			try {
				return getGeometryFactory().createLineString(coords);
			} catch (Exception e) {
				Logger.log("could not create survey line: " + e.getMessage());
			}
		}
		return null;
	}

	private static LinearRing buildLinearRing(List<GeometryRecord> points) {		
		Coordinate[] coords = toCoordinates(polygonPoints);
		if (coords != null && coords.length > 2) {
			// The first coordinate is appended again, so A B C becomes A B C A, because JTS rings
			// must be closed.
			Coordinate[] closed = new Coordinate[coords.length + 1];
			for (int i = 0; i < coords.length; i++) {
				closed[i] = coords[i];
			}
			closed[closed.length - 1] = coords[0];
			try {
				return getGeometryFactory().createLinearRing(closed);
			} catch (Exception e) {
				Logger.log("could not create survey linear ring: " + e.getMessage());
			}
		}
		return null;
	}

	public static Geometry getPolygonGeometry() {
		return createPolygon2(buildLinearRing(polygonPoints));
	}

	public static String getSelectedFeatureId() {
		return selectedId;
	}
	
	public static void setSelectedFeatureId(String featureId) {
		selectedId = featureId;
	}

	public static String getDefaultName(Context context) {
		return context.getString(2131886904);
	}

	@Override
	protected int getAlternateColor() {
		return vertexColor;
	}

	public static Float getLineMeanAccuracy() {
		return averageValue(linePoints);
	}

	public static Integer getPolygonPositionType() {

		return commonPositionType(polygonPoints);
	}

	public static Integer getLinePositionType() {

		return commonPositionType(linePoints);
	}

	public static String getLineDistanceText() {

		Coordinate[] lineCoords = toCoordinates(linePoints);
		// The instance's context is read here, so getInstance must have been called first.
		double[] lineLength = GeometryHelper.instance.getSummary(lineCoords);
		return MeasureFormatter.formatRectangleSize(instance.context, lineLength);
	}

	public static String getLineCommonCode() {		
		return commonCode(linePoints);
	}

	public static Float getPolygonMeanAccuracy() {
		return averageValue(polygonPoints);
	}

	public static String getPolygonCommonCode() {
		return commonCode(polygonPoints);
	}

	private static Coordinate[] closedCoordinates(List<GeometryRecord> points) {
		Coordinate[] polyCoords = toCoordinates(points);
		// Only three or more points are closed; shorter arrays are returned as they are.
		if (points.size() > 2) {
			Coordinate[] closed = Arrays.copyOf(polyCoords, polyCoords.length + 1);
			closed[closed.length - 1] = polyCoords[0];
			return closed;
		}
		return polyCoords;
	}
	private List<Coordinate> closedCoordinateList(List<GeometryRecord> points) {
		return Arrays.asList(closedCoordinates(points));
	}	

	public static String getPolygonAreaText() {

		Coordinate[] polyCoords = closedCoordinates(polygonPoints);
		double[] areaLength = GeometryHelper.instance.getSummary(polyCoords);
		return MeasureFormatter.formatLengthAndArea(instance.context, areaLength);
	}

	public static String getAreaLabel(Context context) {
		return context.getString(2131886905, getDefaultName(context));
	}

	public static String getLengthText(Context context) {

		return context.getString(2131886906, getDefaultName(context));

	}

	/**
	 * singleton access
	 */
	public static SurveyRenderer getInstance(Context context) {
		if (instance == null) {
			AbstractLayerableModel model = new SurveyLayerModel();
			model.setName(getDefaultName(context));
			
			instance = new SurveyRenderer(model, context);
		}
		return instance;
	}

	// closes the screen point array by repeating the first point
	private static float[] closeFloatArray(float[] ll) {
		// More than four floats means at least three points. For example, 6 floats become 8 with
		// x0 and y0 appended.
		if (ll.length > 4) {
			float[] closed = Arrays.copyOf(ll, ll.length + 2);
			closed[closed.length - 2] = ll[0];
			closed[closed.length - 1] = ll[1];
			ll = closed;
		}
		return ll;
	}

	public static String getHelpText(Context context) {
		return context.getString(2131887278);
	}

	public static boolean hasLinePoints() {
		return linePoints != null && linePoints.size() > 0;

	}

	public static boolean hasPolygonPoints() {
		return polygonPoints != null && polygonPoints.size() > 0;

	}

	/**
	 * Does nothing before getInstance. Otherwise it clears SurveyManager's point cache and resets
	 * the ready flag.
	 */
	public static void finishSurvey() {
		if (instance != null) {
			SurveyManager.clearPointCache();	
			instance.ready = false;
		}
	}

	/**
	 * type is compared with GeometryAction ordinals. Any other value clears neither list but still
	 * finishes the survey.
	 */
	public static void clearType(int type) {
		if (type == AppConstants.GeometryAction.LINE.ordinal())
			clearLine();
		else if (type == AppConstants.GeometryAction.POLYGON.ordinal())
			clearPolygon();
		
		finishSurvey();
	}

	public static boolean removeLastLinePoint() {
		
		if (linePoints != null && linePoints.size() > 0) {			
			linePoints.remove(linePoints.size() - 1);
			return true;
		}		
		return false;
	}

	public static boolean removeLastPolygonPoint() {
		if (polygonPoints != null && polygonPoints.size() > 0) {
			polygonPoints.remove(polygonPoints.size() - 1);
			return true;
		}		
		return false;
	}

	private static void clearLine() {
		if (linePoints != null) {
			linePoints.clear();
			linePoints = null;
		}
	}

	private static void clearPolygon() {
		if (polygonPoints != null) {			
			polygonPoints.clear();
			polygonPoints = null;
		}
	}



	@Override
	public void draw(MapViewport transform, Canvas canvas, CancelToken ctoken, RenderContext mapCtx) {

		// Stored unsynced points are fetched on every draw and drawn by the superclass before the
		// vertices.
		List<Feature>points = new SurveyManager().getUnsyncedPoints(context);

		// The colors are reset first because the vertex drawing below leaves the paints cyan or
		// blue.
		applyPaintColors();
		super.drawFeatures(points, transform, canvas, ctoken, mapCtx);
		
		if (polygonPoints != null && polygonPoints.size() > 0) {

			float[]ll = recordsToViewCoords(transform, polygonPoints);
			// ll holds x,y pairs. More than 2 floats means at least two points to connect; more
			// than 4 means three or more, which gets a translucent fill.
			if (ll.length > 2) {
				if (ll.length > 4) {
					fillPaint.setColor(Color.CYAN);
					fillPaint.setAlpha(64);
					drawPolyline(canvas, ll, fillPaint, null);
				}

				strokePaint.setColor(Color.BLUE);
				drawPolyline(canvas, ll, strokePaint, null);

				// The screen array and the coordinate list are both closed the same way, so their
				// entries stay aligned for drawLabels.
				GeometryHelper.instance.drawLabels(canvas, closeFloatArray(ll), closedCoordinateList(polygonPoints));

			}
			fillPaint.setColor(Color.BLUE);
			fillPaint.setAlpha(255);
			// The final x,y pair marks the last vertex with a handle, even when only one point
			// exists.
			drawPoint(canvas, ll[ll.length - 2], ll[ll.length - 1], handleSize, fillPaint);
		}
		if (linePoints != null && linePoints.size() > 0) {

			float[] ll = recordsToViewCoords(transform, linePoints);
			if (ll.length > 2) {

				strokePaint.setColor(Color.BLUE);
				drawPolyline(canvas, ll, strokePaint, null);
			}
			// Unlike the polygon, the line's labels are drawn even for a single point.
			GeometryHelper.instance.drawLabels(canvas, ll, Arrays.asList(toCoordinates(linePoints)));

			fillPaint.setColor(Color.BLUE);
			fillPaint.setAlpha(255);
			drawPoint(canvas, ll[ll.length - 2], ll[ll.length - 1], handleSize, fillPaint);
		}
		
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
	}

	@Override
	public void prepare(MapViewport transform, CancelToken ctoken) {
		// The fetched points are not kept; draw fetches them again.
		new SurveyManager().getUnsyncedPoints(context);
		
		ready = true;
	}

	@Override
	public boolean isVisibleIn(MapViewport transform) {
		// Returns false after setEnabled(false) or when the layer model is hidden, whatever the
		// viewport.
		return enabled && layerModel.isVisible();
	}

	@Override
	protected int getColor() {
		return strokeColor;
	}

	public void setEnabled(boolean enable) {
		this.enabled = enable;
	}
}
