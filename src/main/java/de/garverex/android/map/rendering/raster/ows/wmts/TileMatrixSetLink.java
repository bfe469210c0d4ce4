/*
 * Names one tile matrix set and maps tile matrix identifiers to their row and column limits.
 */
package de.garverex.android.map.rendering.raster.ows.wmts;

import java.util.HashMap;
import java.util.Map;

public class TileMatrixSetLink {

	private String identifier;
	private Map<String, TileMatrixLimits> tileMatrixLimits = new HashMap<>();

	public void addTileMatrixLimits(TileMatrixLimits l) {
		// Limits with an identifier already present replace the earlier entry.
		tileMatrixLimits.put(l.getIdentifier(), l);
	}

	public String getIdentifier() {
		return identifier;
	}

	public TileMatrixLimits getTileMatrixLimits(String identifier) {
		return tileMatrixLimits.get(identifier);
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

}
