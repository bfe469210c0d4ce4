/*
 * Snaps a map point onto nearby line work. Features inside a circle of the snap distance around
 * the point are turned into lines, with polygons replaced by their boundaries. GeometryUtil then
 * supplies candidate coordinates from each one against that circle. The candidate nearest the
 * point is returned, or null when there is none, so the next strategy can be tried.
 */
package app.snap;

import app.geometry.GeometryUtil;

import android.content.Context;
import android.preference.PreferenceManager;

import de.garverex.android.R;
import de.garverex.android.feature.Feature;
import de.garverex.android.map.ui.MapView;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

public class LineSnapStrategy implements SnapStrategy {
	private static GeometryFactory geometryFactory = new GeometryFactory();

	/**
	 * Same lazy cache as the intersection strategy, but under its own preference key. Once it is
	 * set, preferences are not read again.
	 */
	private static Boolean enabled = null;

	private static boolean isEnabled( Context context ) {
		if( enabled == null ) {
			enabled = PreferenceManager.getDefaultSharedPreferences( context ).getBoolean( context.getString( R.string.pref_key_snap_line ), true );
		}
		return enabled;
	}

	public static void setEnabled( boolean enabled ) {
		LineSnapStrategy.enabled = enabled;
	}

	/**
	 * Replaces polygons by their boundaries, recursing into collections; returns null for other
	 * geometries of dimension 2.
	 */
	private static Geometry toBoundaries( Geometry geometry ) {
		// Returning dimension 0 and 1 unchanged keeps points as candidates too. Collections are
		// rebuilt from converted members, and non-polygon areas give null, which the caller skips.
		if( geometry.getDimension() <= 1 ) {
			return geometry;
		} else if( geometry instanceof GeometryCollection ) {
			GeometryCollection geometryCollection = (GeometryCollection) geometry;
			ArrayList<Geometry> boundaries = new ArrayList<Geometry>();
			for( int i = 0; i < geometryCollection.getNumGeometries(); i++ ) {
				Geometry polygon = toBoundaries( geometryCollection.getGeometryN( i ) );
				if( polygon != null ) {
					boundaries.add( polygon );
				}
			}
			return geometryFactory.createGeometryCollection( boundaries.toArray( new Geometry[ 0 ] ) );
		} else if( geometry instanceof Polygon ) {
			return geometry.getBoundary();
		} else {
			return null;
		}
	}
	
	@Override
	public Coordinate snapPoint( MapView map, Coordinate point ) {
		// skip snapping if not enabled
		if( !isEnabled( map.getContext() ) ) {
			return null;
		}
		
		// create buffer polygon
		Point p = geometryFactory.createPoint( point );
		// Radius in geometry coordinates is pixels divided by viewport scale, e.g. 20 px at scale
		// 4 gives 5.
		double radius = SnapController.getSnapDistancePx( map.getContext() ) / map.getViewport().getScale();
		Geometry searchArea = p.buffer( radius );
		
		// get relevant features 
		List<Feature> featureList = map.getRenderingManager().findFeatures( searchArea );

		// collect the points to snap to
		ArrayList<Coordinate> segmentPoints = new ArrayList<Coordinate>();
		for( Feature feature : featureList ) {
			Geometry geometry = feature.getGeometry();

			// skip empty geometries
			if( geometry == null || geometry.isEmpty() ) {
				continue;
			}

			// convert polygons to boundary linestrings
			geometry = toBoundaries( geometry );
			// Null from toBoundaries, or an empty boundary collection, leaves nothing to snap to.
			if( geometry == null || geometry.isEmpty() ) {
				continue;
			}

			// clip to search region
			segmentPoints.addAll( GeometryUtil.intersectionCoordinates( geometry, searchArea, true ) );
		}

		// stop if no segment points were found
		if( segmentPoints.isEmpty() ) {
			return null;
		}
		
		return GeometryUtil.nearestCoordinate( segmentPoints, point );
	}	
}
