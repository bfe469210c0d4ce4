/*
 * Tries the line strategy, then the intersection strategy, and returns the first non-null result
 * or the unchanged point. It records whether snapping happened. It also holds the shared snap
 * distance, read once from preferences in dp and converted to pixels lazily.
 */
package app.snap;

import android.content.Context;
import android.preference.PreferenceManager;

import app.render.ScaleUtils;

import de.garverex.android.R;
import de.garverex.android.map.ui.MapView;

import java.util.ArrayList;

import org.locationtech.jts.geom.Coordinate;

public class SnapController {
	// strategies are tried in this order, the first one that snaps wins
	private ArrayList<SnapStrategy> strategies = new ArrayList<SnapStrategy>();
	/**
	 * Reflects only the last snap call; false before any call.
	 */
	private boolean snapped;
	
	// The snap distance in dp
	private static Integer snapDistanceDp = null;
	/**
	 * A value of -1 marks the pixel value as stale, and setSnapDistance resets it so the next
	 * query rescales.
	 */
	private static int snapDistancePx = -1;
	
	public SnapController() {
		addStrategy( new LineSnapStrategy() );
		addStrategy( new IntersectionSnapStrategy() );
	}
	
	private void addStrategy( SnapStrategy strategy ) {
		strategies.add( strategy );
	}
	
	public static int getSnapDistancePx( Context context ) {
		if( snapDistanceDp == null ) {
			setSnapDistance( PreferenceManager.getDefaultSharedPreferences( context ).getInt( context.getString( R.string.pref_key_snap_distance ), 13 ) );
		}
		if( snapDistanceDp == null ) {
			snapDistanceDp = 13;
		}
		if( snapDistancePx == -1 ) {
			ScaleUtils.loadDensity( context );
			snapDistancePx = (int) ScaleUtils.densityScaled( snapDistanceDp.floatValue() );
			// A scaled value under 1 px truncates to 0, and the dp number is then used as pixels
			// instead.
			if( snapDistancePx == 0 ) {
				snapDistancePx = snapDistanceDp;
			}
		}
		return snapDistancePx;
	}
	
	public static void setSnapDistance( int _snapDistanceDp ) {
		snapDistanceDp = _snapDistanceDp;
		snapDistancePx = -1;
	}
	
	/**
	 * Strategies after the first hit are not asked.
	 */
	public Coordinate snap( MapView map, Coordinate point ) {
		for( SnapStrategy strategy : strategies ) {
			Coordinate snappedPoint = strategy.snapPoint( map, point );
			if( snappedPoint != null ) {
				snapped = true;
				return snappedPoint;
			}
		}
		snapped = false;
		return point;
	}
	
	public boolean wasSnapped() {
		return snapped;
	}	
}
