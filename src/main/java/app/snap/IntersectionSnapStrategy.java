/*
 * Snaps a map point to the nearest place where line work crosses or touches, inside a circle
 * around the point. Features found in that circle are reduced to lines, with polygons replaced by
 * their boundaries. They are then split into components and clipped to the circle. The clipped
 * pieces are unioned to expose crossing points that are not input vertices, and every pair is
 * compared for shared vertices. The candidate nearest the input point wins. Null means no snap, so
 * SnapController can try its next strategy.
 */
package app.snap;

import app.geometry.GeometrySplitter;
import app.geometry.GeometryUtil;

import logging.Logger;

import android.content.Context;
import android.preference.PreferenceManager;

import de.garverex.android.R;
import de.garverex.android.feature.Feature;
import de.garverex.android.map.ui.MapView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

public class IntersectionSnapStrategy implements SnapStrategy {
	private static GeometryFactory geometryFactory = new GeometryFactory();
	
	/**
	 * Null until the first read. isEnabled then fills it from preferences, defaulting to true, and
	 * keeps it. Later preference changes only take effect through setEnabled.
	 */
	private static Boolean enabled = null;

	private static boolean isEnabled( Context context ) {
		if( enabled == null ) {
			enabled = PreferenceManager.getDefaultSharedPreferences( context ).getBoolean( context.getString( R.string.pref_key_snap_intersection ), true );
		}
		return enabled;
	}

	public static void setEnabled( boolean enabled ) {
		IntersectionSnapStrategy.enabled = enabled;
	}

	/**
	 * Replaces polygons by their boundaries, recursing into collections; returns null for other
	 * geometries of dimension 2.
	 */
	private static Geometry toBoundaries( Geometry geometry ) {
		// Points, lines and collections with nothing of dimension 2 pass through unchanged. A
		// collection that holds polygons, such as a multipolygon, is rebuilt from its converted
		// members.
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
		// Pixel snap distance divided by viewport scale gives the buffer radius in geometry
		// coordinates, e.g. 26 px at scale 2 gives 13.
		double radius = SnapController.getSnapDistancePx( map.getContext() ) / map.getViewport().getScale();
		Geometry searchArea = p.buffer( radius );
		
		// get relevant features 
		List<Feature> featureList = map.getRenderingManager().findFeatures( searchArea );

		// collect the line components inside the search area
		ArrayList<Coordinate> intersections = new ArrayList<Coordinate>();
		List<Geometry> lines = new ArrayList<Geometry>();
		for( Feature feature : featureList ) {
			Geometry geometry = feature.getGeometry();

			// skip empty or invalid geometries
			if( geometry == null || geometry.isEmpty() || !geometry.isValid() ) {
				continue;
			}

			// convert polygon to boundary linestring
			geometry = toBoundaries( geometry );
			if( geometry == null || geometry.isEmpty() ) {
				continue;
			}

			// split into components
			Geometry[] components = GeometrySplitter.split( geometry );

			// clip to search region
			for( Geometry component : components ) {
				// Only the part of each component inside the circle counts, so crossings far from
				// the point never become candidates.
				Geometry intersection = component.intersection( searchArea );
				if( intersection == null || intersection.isEmpty() || !intersection.isValid() ) {
					continue;
				}
				Geometry[] boundaryComponents = GeometrySplitter.split( intersection );
				lines.addAll( Arrays.asList( boundaryComponents ) );
			}
		}
		
		// determine the intersections between the line components
		if( lines.size() > 1 ) {
			// Crossings need at least two clipped pieces. Any failure in union or intersection
			// lands in the catch and means no snap.
			try {
				
				// add points created by the union, i.e. those that are no vertex of the lines
				Geometry linesGeometry = geometryFactory.buildGeometry( lines );
				// Union nodes the line work at every crossing. For example, segments (0,0)-(2,2)
				// and (0,2)-(2,0) give the node (1,1), which matches no input vertex and is kept.
				Geometry linesUnion = linesGeometry.union();
				Coordinate[] unionCoordinates = linesUnion.getCoordinates();
				for( Coordinate unionCoordinate : unionCoordinates ) {
					Coordinate[] lineCoordinates = linesGeometry.getCoordinates();
					boolean isLineVertex = false;
					for( Coordinate lineCoordinate : lineCoordinates ) {
						if( unionCoordinate.equals2D( lineCoordinate ) ) {
							isLineVertex = true;
							break;
						}
					}
					if( !isLineVertex ) {
						intersections.add( unionCoordinate );
					}
				}
	
				// add vertices shared by pairs of different line components
				for( int i = 0; i < lines.size(); i++ ) {
					for( int j = i + 1; j < lines.size(); j++ ) {
						Geometry p1 = lines.get( i );
						Geometry p2 = lines.get( j );
						if( p1.equals( p2 ) ) {
							continue;
						}
						Coordinate[] coords1 = p1.getCoordinates();
						Coordinate[] coords2 = p2.getCoordinates();
						for( Coordinate coordinate1 : coords1 ) {
							for( Coordinate coordinate2 : coords2 ) {
								if( coordinate1.equals2D( coordinate2 ) ) {
									intersections.add( coordinate1 );
									// The break adds each vertex of p1 at most once per pair.
									// Duplicates from several pairs do not change the nearest
									// result.
									break;
								}
							}
						}
					}
				}
			} catch( Exception e ) {
				Logger.error( "Error snapping intersection " + e.getMessage() );
				return null;
			}
		}
		
		// return null if no intersections were found
		if( intersections.isEmpty() ) {
			return null;
		}
		
		// return the intersection nearest to the point
		return GeometryUtil.nearestCoordinate( intersections, point );
	}
}
