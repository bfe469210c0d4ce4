/*
 * Turns JTS line and polygon geometries into Android Paths in view coordinates, projecting each
 * coordinate array through the viewport given at construction. toPath dispatches on the geometry
 * type. Multi geometries gather all their parts into one Path through the same appendLine and
 * appendPolygon helpers, which add subpaths to whatever Path they are handed. Points, multipoints,
 * null and empty geometries yield null, and any other geometry type raises
 * IllegalArgumentException.
 */
package app.render;

import android.graphics.Path;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

public class PathConverter {

	private final MapViewport transform;

	public PathConverter(MapViewport transform) {
		this.transform = transform;
	}

	private Path appendLine(LineString line, Path path) {
		return appendCoordinates(line.getCoordinates(), path);
	}

	private Path appendPolygon(Polygon poly, Path paths) {
		if (poly.isEmpty())
			return paths;

		// The exterior ring and each hole become separate subpaths of the same Path; in a
		// multipolygon the even-odd setting then applies to the whole shared Path.
		appendLine(poly.getExteriorRing(), paths);
		boolean anyRing = false;
		for (int r = 0; r < poly.getNumInteriorRing(); r++) {
			appendLine(poly.getInteriorRingN(r), paths);
			anyRing = true;
		}
		// holes are cut out by even-odd filling
		if (anyRing)
			paths.setFillType(Path.FillType.EVEN_ODD);
		return paths;
	}

	private Path appendCoordinates(Coordinate[] coords, Path path) {

		if (coords == null || coords.length == 0)
			return path;

		// Coordinates come back as a flat x,y array. For example, a four-coordinate ring gives
		// eight floats: moveTo uses 0 and 1, and lineTo uses 2-3, 4-5 and 6-7.
		float[] pts = transform.toViewCoords(coords);

		if (pts.length > 1)
			path.moveTo(pts[0], pts[1]);
		for (int i = 2; i < pts.length - 1; i = i + 2)
			path.lineTo(pts[i], pts[i + 1]);

		// A sequence whose first and last coordinates are equal gets an explicit close on the
		// Path.
		if (coords[0].equals(coords[coords.length - 1]))
			path.close();

		return path;
	}

	private Path convertMultiLine(MultiLineString geom) {
		Path paths = new Path();
		for (int i = 0; i < geom.getNumGeometries(); i++)
			appendLine((LineString) geom.getGeometryN(i), paths);
		return paths;
	}

	private Path convertMultiPolygon(MultiPolygon geom) {
		Path paths = new Path();
		for (int i = 0; i < geom.getNumGeometries(); i++)
			appendPolygon((Polygon) geom.getGeometryN(i), paths);
		return paths;
	}

	public boolean isArealGeometry(Geometry geom) {
		return geom instanceof Polygon || geom instanceof MultiPolygon;
	}

	public Path toPath(Geometry geom) {
		if (geom == null || geom.isEmpty())
			return null;

		if (geom instanceof Point) {
			return null;

		} else if (geom instanceof MultiPoint) {
			return null;

		} else if (geom instanceof LineString) {
			LineString line = (LineString) geom;
			Path paths = new Path();
			appendLine(line, paths);
			return paths;
		} else if (geom instanceof MultiLineString) {
			MultiLineString lineSet = (MultiLineString) geom;
			return convertMultiLine(lineSet);
		} else if (geom instanceof Polygon) {
			Polygon poly = (Polygon) geom;
			Path paths = new Path();
			appendPolygon(poly, paths);
			return paths;
		} else if (geom instanceof MultiPolygon) {
			MultiPolygon set = (MultiPolygon) geom;
			return convertMultiPolygon(set);
		} else
			throw new IllegalArgumentException("Unrecognized Geometry class: " + geom.getClass());
	}
}
