/*
 * One snapping rule: gives a snapped coordinate for a map point, or null.
 */
package app.snap;

import de.garverex.android.map.ui.MapView;

import org.locationtech.jts.geom.Coordinate;

public interface SnapStrategy {
	Coordinate snapPoint( MapView map, Coordinate point );
}
