/*
 * Draws a picture symbol for each feature of a layer, taking the picture name, size, angle,
 * offsets and colors from a shared SymbolLayout that is re-evaluated per feature against script
 * expressions. draw runs the subclass hook applyStyle, creates the paints, and then walks the
 * features. For each one it resolves the symbol name into a picture from the SVG cache, picks
 * screen positions from the geometry according to the layout's position code, and places the
 * scaled, rotated picture at each, registering its bounds with the render context. When no picture
 * is found, filled circles are drawn instead.
 */
package app.render2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;

import app.render.ExpressionPaints;
import app.render.LayerRenderer2;
import app.render.MapViewport;

import de.garverex.android.feature.Feature;
import de.garverex.android.feature.bsh.FeatBshCache;
import de.garverex.riwajump.model.style.BasicStyleModel;
import de.garverex.riwajump.model.style.ColorModel;
import de.garverex.riwajump.model.style.SymbolStyleModel;
import org.apache.http.util.TextUtils;

import java.util.List;

import org.locationtech.jts.algorithm.Angle;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;

import app.renbenor.PaintStyler;
import app.renbenor.TextUtils2;
import app.svg.SvgCache;
import logging.Logger;
import app.map.SvgLoader;
import app.task2.CancelToken;
import app.util.ConnectionManager;
import app.selection.RenderContext;
import app.selection.RenderUtils;
import org.tinylog.Level;

/**
 * Contains code needed by all StyledLayer
 */
public abstract class StyledLayer implements LayerRenderer2 {

	/**
	 * Passed to RenderUtils.registerBounds for each symbol drawn.
	 */
	private GeometryFactory geometryFactory = new GeometryFactory();

	// basic stuff all style layers share
	private List<Feature> features;               // features to render
    private SymbolStyleModel symbolStyle;               // base styling
	private BasicStyleModel basicStyle;

    private String name = "";                           // layer informaiton
	private Integer zoomLevel; // null if none

	// rendering state
	SymbolLayout renderState;


	/**
	 * Converts Features geometries to circles.
	 *
	 * @param viewport mapviewport
	 * @param canvas canvas to draw in
	 * @param f feature to paint
	 * @param width width of the circle in pixel
	 * @param paint paint to use for drawing
	 */
	public static void drawCircles(MapViewport viewport, Canvas canvas, Feature f, float width, Paint paint) {

        // A missing paint is replaced by a half-transparent red one (alpha 127).
        if (paint == null) {
            paint = new Paint();
            paint.setARGB(127, 255, 0, 0);
        }
		// The caller's paint is switched to FILL style as a side effect.
		paint.setStyle(Paint.Style.FILL);

        // Compute the screen locations:
		float[] coords = viewport.geometryToViewCoords(f.getGeometry());

        // Do not draw null geometries:
		if (coords == null)
		{
			return;
		}
        // Coordinates come as x,y pairs, and stopping at length-1 skips a trailing unpaired value.
        // The radius is half the width, so width is the diameter.
        for (int i = 0; i < coords.length-1; i += 2) {
			canvas.drawCircle(coords[i],coords[i+1], width/2.0f, paint);
		}
	}

	/**
	 * Draws a picture af a specified location
	 *
	 * @param canvas canvas to draw on
	 * @param x position
	 * @param y
	 * @param px plicture anchor
	 * @param py
	 * @param pictRot picture rotation
	 * @param pic picture to paint
	 * @param scaleX desired scale in x direction
	 * @param scaleY desired scale in x direction
	 * @param srcRect source rectangle to paint
	 * @param matrix matrix to apply to get desired result
	 * @return
	 */
	private static Matrix drawPictureAt(Canvas canvas, float x, float y,
			float px, float py, float pictRot, Picture pic,
			float scaleX, float scaleY, Rect srcRect, Matrix matrix) {
		// The translate puts the anchor (px,py) at (x,y), and rotation and scale both pivot on the
		// anchor, so the symbol stays centered on its location.
		canvas.save();
		canvas.translate(x-px, y-py);
		// The angle is negated, so a positive pictRot turns the picture counter-clockwise on
		// screen.
		if (pictRot != 0){
			canvas.rotate(-1.0f*pictRot, px, py);
		}
		canvas.scale(scaleX, scaleY, px, py);
		canvas.drawPicture(pic, srcRect);
		canvas.restore();
		// The matrix is rebuilt to map picture coordinates to the same screen spots the canvas
		// used. Example: px=50 at scale 0.5 gives sx=25, and the final translate by x-25 brings
		// the anchor to x.
		matrix.reset();
		matrix.setScale(scaleX, scaleY);
		float sx = px*scaleX; float sy = py*scaleY;
		if (pictRot != 0){
			matrix.postRotate(-1.0f*pictRot, sx, sy);
		}
		matrix.postTranslate(x-sx, y-sy);
		return matrix;
	}

	/**
	 * Draws a picture scaled at required size
	 *
	 * @param canvas
	 * @param x
	 * @param y
	 * @param size
	 * @param rotation
	 * @param picture picture to paint
	 * @param srcRect scratch source rectangle
	 * @param destRect scratch dest rectangle
	 * @param matrix matrix to use (can be null)
	 * @param viewport mapviewport to draw on
	 * @param feature feature to render on
	 */
	public static void drawPictureWithSize(Canvas canvas, float x, float y,
                                           float size, float rotation, Picture picture, Rect srcRect,
                                           RectF destRect, Matrix matrix, MapViewport viewport, Feature feature,
										   RenderContext rc, GeometryFactory geometryFactory) {
		int w = picture.getWidth();
		int h = picture.getHeight();
		// Zero-sized pictures are only logged, since the scale would divide by zero.
		if (w > 0 && h > 0) {
			srcRect.set(0, 0, w, h);
			destRect.set(srcRect);
			// The scale makes the picture width equal twice size, applied evenly to both axes.
			// Example: w=100 and size=16 give 0.32, a 32-pixel-wide symbol.
			float scaleX = 2.0f*size/w;
			float scaleY = scaleX;
			float px = w/2f; float py = h/2f;

			if (matrix == null) {
				matrix = new Matrix();
			}
			matrix = drawPictureAt(canvas, x, y, px, py,
					rotation, picture, scaleX, scaleY, srcRect, matrix);
			// destRect holds the unscaled picture rectangle, and the matrix returned by
			// drawPictureAt is passed with it.
			RenderUtils.registerBounds(viewport, feature, matrix, destRect, rc, geometryFactory, null);
		} else {
			Logger.log(Level.ERROR,"invalid picture w " + w + " h " + h);
		}
	}

	/**
	 * Map key for SVG lookups. draw can overwrite it with the built-in key, and later features
	 * keep that value.
	 */
	private String activeMap;
	private String mapName;
    Integer getZoomLevel() {
		return zoomLevel;
	}

	SymbolStyleModel getSymbolStyle() {
		return symbolStyle;
	}

	private Context context;
	private FeatBshCache bshContext;

	/**
	 * A layer that ConnectionManager reports offline uses its own name as the map key, and any
	 * other layer uses the built-in key. The SVGs for that key and zoom level are loaded before
	 * any drawing.
	 */
	private StyledLayer(Context context, String layerName, Integer zoomLevel) {
		this.mapName = layerName;
		this.zoomLevel = zoomLevel;
		if (ConnectionManager.isOffline(context, layerName)) {
			activeMap = layerName;
		}
		else {
			activeMap = "map.0";
		}
		SvgLoader.loadSvgs(context, activeMap, zoomLevel);
	}

	StyledLayer(Context context, String layerName, Integer zoomLevel, BasicStyleModel basicStyle,
				List<Feature> features, FeatBshCache bshContext) {
		this(context, layerName, zoomLevel);

		this.basicStyle = basicStyle;
		// basicStyle must be non-null, since it is dereferenced here.
		this.symbolStyle = basicStyle.getSymStyle();
		this.features = features;
		this.renderState = new SymbolLayout(symbolStyle, bshContext);
		this.renderState.setRelativeUnit(symbolStyle.getIntUnitSizeSymbol());
		this.context = context;
		this.bshContext = bshContext;
	}

	/**
     * Draws the features.
     *
     * @param viewport display boundings
	 *  @param canvas canvas to draw on
     */
    @Override
	public void draw(MapViewport viewport, Canvas canvas,
					 CancelToken cancelToken, RenderContext rc) {
        // A cancelled pass stops with nothing further painted and no log line, and the same check
        // repeats before each feature.
        if (cancelToken != null && cancelToken.isCancelled()) {
            return;
		}

        if (features == null) {
            // Nothing to paint:
			return;
		}

		if (symbolStyle == null || !symbolStyle.isEnabled()) {
			return; // nothing to paint
		}

		// applyStyle runs before the paints are created for this pass.
		applyStyle(viewport);

        long start = System.currentTimeMillis();

        renderState.createPaints();
        int count = 0;
        // One scratch rectangle is reused for every feature's picture size.
        Rect srcRect = new Rect(0, 0, 0, 0);
        ColorModel linecolor = symbolStyle.getLineColor();
		ColorModel areacolor = symbolStyle.getFillColor();
		// Opacity stays full unless the basic style asks for its own symbol alpha. The value is
		// applied to the overwritten paints below.
		int alpha = 255;
		if (basicStyle.isBolUseAlphaSymbol()) {
			alpha = basicStyle.getIntAlpha();
		}

		for (Feature feature : features) {
			if (cancelToken != null && cancelToken.isCancelled()) {
				return;
			}

			if (renderState.hasNoGeometry(feature)) {
                continue;
			}

            // get image name
			String symbol = renderState.evalSymbol(feature, bshContext);
			// Features whose symbol expression yields a blank name are skipped and nothing is
			// drawn for them.
			if (!TextUtils2.isNotBlank(symbol)) {
                continue;
			}

			// Width is re-evaluated from the feature only while the layout reports it invalid,
			// then converted to pixels using the layout's unit mode.
			if (renderState.hasWidth()) {
				if(renderState.isWidthInvalid()){
					renderState.setWidth(renderState.evalWidth(feature, bshContext));
					renderState.setWidth(renderState.toPixels(viewport, renderState.getWidth(), renderState.isRelativeUnit()));
				}
			}
            // Height is only used when it is marked absolute; otherwise the width-derived scale
            // serves both axes.
            if (renderState.isHeightAbsolute()) {
				if(renderState.hasHeight()){
					if(renderState.isHeightInvalid()){
						renderState.setHeight(renderState.evalHeight(feature, bshContext));
						renderState.setHeight(renderState.toPixels(viewport, renderState.getHeight(), renderState.isRelativeUnit()));
					}
                }
            }

            renderState.updateAngle(feature);
            renderState.updateShifts(viewport, feature);

            // Only script-based colors are re-evaluated per feature, falling back to the static
            // color when the script does not fill the paint. Fixed colors stay as the paint
            // already has them, yet the alpha is applied either way.
            if (symbolStyle.isBolOverwriteLineColor()) {
                if (renderState.getLinePaint() != null) {
					if (linecolor.isBshColor()) {
                        // paint color from bsh script
						if (!ExpressionPaints.evaluateFill(bshContext,
								linecolor.getBsh(), renderState.getLinePaint(), feature)) {
							PaintStyler.applyColor(renderState.getLinePaint(), linecolor);
						}
					}
					renderState.getLinePaint().setAlpha(alpha);
				}
			}
			if (symbolStyle.isBolOverwriteAreaColor()) {
                if (renderState.getFillPaint() != null) {
					if (areacolor.isBshColor()) {
                        // paint color from bsh script
						if (!ExpressionPaints.evaluateFill(bshContext,
							areacolor.getBsh(), renderState.getFillPaint(), feature)) {
							PaintStyler.applyColor(renderState.getFillPaint(), areacolor);
						}
					}
					renderState.getFillPaint().setAlpha(alpha);
				}
			}

			// With a zoom level set, the name is qualified by the store name or the zoom. Example:
			// "/tree" at zoom 14 with no store name becomes "14.tree".
			if (getZoomLevel() != null) {
				if (symbol.startsWith("/")) { //  wegen der Bildnamen aus Geometry
					symbol = symbol.substring(1); // no separator
				}

				if(!TextUtils.isEmpty(symbolStyle.getStrStorename())){
					symbol = symbolStyle.getStrStorename() + "." + symbol; // separator
				} else {
					symbol = zoomLevel + "." + symbol; // separator
				}

				// A built-in symbol moves activeMap to the built-in key, and the field is not
				// restored for later features.
				if(symbol.startsWith("_buildIn")){
					activeMap = "map.0";
				}
			}

			// Recomputed per feature from the layer's map name, independently of activeMap.
			boolean bolUseBuildInMap = ConnectionManager.isOffline(context,mapName);

					Picture picture = SvgCache.getInstance().getPicture(context,
						symbol, renderState.getLinePaint(), renderState.getFillPaint(),
							bolUseBuildInMap, zoomLevel, activeMap);
            // Fallback circles use the fill paint if there is one, otherwise the line paint, with
            // the current width as the diameter.
            if (picture == null) {
                // Fallback
				Paint paint = renderState.getFillPaint();
				if(paint == null){
					paint = renderState.getLinePaint();
				}
				drawCircles(viewport, canvas, feature, renderState.getWidth(), paint);
                continue;
            }

			// centered scaled picture ?
			int w = picture.getWidth();
			int h = picture.getHeight();
			// Zero-sized pictures are skipped to avoid dividing by zero.
			if (w <= 0 || h <= 0) {
				continue;
			}

            srcRect.set(0, 0, w, h);
            // The layout width is the target pixel width of the picture. Example: width 32 on a
            // 64-wide picture gives 0.5, and scaleY differs only when the height is absolute.
            float scaleX = renderState.getWidth() / w;
            float scaleY = scaleX;
            if (renderState.isHeightAbsolute()) {
				scaleY = renderState.getHeight() / h;
			}
            float px = w / 2.0f, py = h / 2.0f; // center picture

			int position = renderState.getPosition();
			float[] coords = null;
			// Position codes 0, 1, 2, 3, 4 and 10 pick screen points. Any other code, or a
			// geometry type a case does not handle, leaves coords null and the feature is skipped.
			switch (position) {
			case 0: // whole geometry
				coords = viewport.geometryToViewCoords(feature.getGeometry());
				break;
			case 4: { // first coordinate of each polygon
				if (feature.getGeometry() instanceof Polygon) {
					coords = viewport.toViewCoords(
							feature.getGeometry().getCoordinate());
				} else if (feature.getGeometry() instanceof MultiPolygon) {
					// One point is taken per member polygon, and getCoordinate gives its first
					// coordinate.
					MultiPolygon geometryN = (MultiPolygon) feature
							.getGeometry();
					Coordinate[] coordinates = new Coordinate[geometryN
							.getNumGeometries()];
					for (int j = 0; j < geometryN.getNumGeometries(); j++) {
						Geometry g = geometryN.getGeometryN(j);
						coordinates[j] = g.getCoordinate();
					}
					coords = viewport.toViewCoords(coordinates);
				}
				break;
			}
			case 3: { // interior point of each polygon
				if (feature.getGeometry() instanceof Polygon) {
					coords = viewport.geometryToViewCoords(feature
							.getGeometry().getInteriorPoint());
				} else if (feature.getGeometry() instanceof MultiPolygon) {
					MultiPolygon geometryN = (MultiPolygon) feature
							.getGeometry();
					Coordinate[] coordinates = new Coordinate[geometryN
							.getNumGeometries()];
					for (int j = 0; j < geometryN.getNumGeometries(); j++) {
						Geometry g = geometryN.getGeometryN(j);
						coordinates[j] = g.getInteriorPoint().getCoordinate();
					}
					coords = viewport.toViewCoords(coordinates);
				}
				break;
			}
			case 1: { // start point of each line
				if (feature.getGeometry() instanceof LineString) {
					coords = viewport.geometryToViewCoords(((LineString) feature
							.getGeometry()).getStartPoint());
					if (!renderState.hasAngle()) {
						// Angle.angle gives the direction of the first segment in radians, and
						// adding a quarter turn makes it perpendicular. Example: a segment heading
						// along +x gives 90 degrees. Each rotation is stored through addDistance,
						// one per point, in order.
						float rotation = (float) Math.toDegrees(Angle.angle(
								((LineString) feature.getGeometry())
										.getCoordinateN(0),
								((LineString) feature.getGeometry())
										.getCoordinateN(1)) + Math.PI / 2);
						renderState.addDistance(rotation);
					}
				} else if (feature.getGeometry() instanceof MultiLineString) {
					MultiLineString geometryN = (MultiLineString) feature
							.getGeometry();
					Coordinate[] coordinates = new Coordinate[geometryN
							.getNumGeometries()];
					for (int j = 0; j < geometryN.getNumGeometries(); j++) {
						LineString g = (LineString) geometryN.getGeometryN(j);
						coordinates[j] = g.getStartPoint().getCoordinate();
						if (!renderState.hasAngle()) {
							float rotation = (float) Math.toDegrees(Angle
									.angle(g.getStartPoint().getCoordinate(),
											g.getCoordinateN(1))
									+ Math.PI / 2);
							renderState.addDistance(rotation);
						}
					}
					coords = viewport.toViewCoords(coordinates);
				}
				break;
			}
			case 2: { // end point of each line
				if (feature.getGeometry() instanceof LineString) {
					coords = viewport.geometryToViewCoords(((LineString) feature
							.getGeometry()).getEndPoint());
					if (!renderState.hasAngle()) {
						// Here the last segment is used and a quarter turn is subtracted, so a
						// final segment heading along +x gives -90 degrees.
						float rotation = (float) Math.toDegrees(Angle.angle(
								((LineString) feature.getGeometry())
										.getCoordinateN(feature.getGeometry()
												.getNumPoints() - 2),
								((LineString) feature.getGeometry())
										.getEndPoint().getCoordinate()) - Math.PI / 2);
						renderState.addDistance(rotation);
					}
				} else if (feature.getGeometry() instanceof MultiLineString) {
					MultiLineString geometryN = (MultiLineString) feature
							.getGeometry();
					Coordinate[] coordinates = new Coordinate[geometryN
							.getNumGeometries()];
					for (int j = 0; j < geometryN.getNumGeometries(); j++) {
						LineString g = (LineString) geometryN.getGeometryN(j);
						coordinates[j] = g.getEndPoint().getCoordinate();
						if (!renderState.hasAngle()) {
							float rotation = (float) Math.toDegrees(Angle
									.angle(g.getCoordinateN(g.getNumPoints() - 2),
											g.getEndPoint().getCoordinate())
									- Math.PI / 2);
							renderState.addDistance(rotation);
						}
					}
					coords = viewport.toViewCoords(coordinates);
				}
				break;
			}
			case 10: // every coordinate of the geometry
				coords = viewport.toViewCoords(feature.getGeometry().getCoordinates());
				break;
			}

			if (coords == null || coords.length == 0) {
				continue;
			}

            // One matrix serves all the points, since drawPictureAt resets it on each call.
            // destRect stays the unscaled picture rectangle.
            Matrix matrix = new Matrix();
			RectF destRect = new RectF(srcRect);
			// Pairs are drawn in order, and i/2 is the point index that matches the rotation
			// stored for that point when no fixed angle is set.
			for (int i = 0; i < coords.length - 1; i += 2) {
                matrix = drawPictureAt(canvas,
                        renderState.offsetX(coords[i]), renderState.offsetY(coords[i + 1]),
                        px, py, renderState.hasAngle() ? renderState.getAngle() : renderState.getDistance(i / 2),
                        picture, scaleX, scaleY,
						srcRect, matrix);
				RenderUtils.registerBounds(viewport, feature, matrix, destRect, rc, geometryFactory, null);
				// Counts the symbols drawn, for the trace log below.
				count++;
            }
        }

        long delta = System.currentTimeMillis() - start;
		Logger.log(Level.TRACE, name + " (" + zoomLevel + ") " + count + " symbols painted" + delta);
	}

	public abstract void applyStyle(MapViewport viewport);

	/**
	 * Sets the name of the layer to the layer definition.
	 *
	 * @param name name of the layer
	 */
	public void setName(String name){
		// Null becomes empty, so the trace log never shows "null" as the name.
		if (name != null) {
			this.name = name;
		} else {
			this.name = "";
		}
	}
}
