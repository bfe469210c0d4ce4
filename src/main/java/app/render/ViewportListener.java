package app.render;

import org.locationtech.jts.geom.Geometry;

public interface ViewportListener {
	
	/**
	 * called when the extent of the viewport changes
	 * 
	 * @param viewport
	 * @param dirtyArea null if not set
	 */
	void onViewportChanged(MapViewport viewport, Geometry dirtyArea);
	
}
