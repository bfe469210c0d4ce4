/*
 * Holds the lowest and highest tile row and column for one tile matrix, keyed by its identifier.
 * The ints start at 0 and the identifier at null until set.
 */
package de.garverex.android.map.rendering.raster.ows.wmts;

public class TileMatrixLimits {

	private int maxTileCol;
	private int maxTileRow;
	private int minTileCol;
	private int minTileRow;
	/**
	 * The key under which TileMatrixSetLink stores these limits, so it must be set before the
	 * limits are added there.
	 */
	private String identifier;

	public int getMaxTileCol() {
		return maxTileCol;
	}

	public int getMaxTileRow() {
		return maxTileRow;
	}

	public int getMinTileCol() {
		return minTileCol;
	}

	public int getMinTileRow() {
		return minTileRow;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setMaxTileCol(int maxTileCol) {
		this.maxTileCol = maxTileCol;
	}

	public void setMaxTileRow(int maxTileRow) {
		this.maxTileRow = maxTileRow;
	}

	public void setMinTileCol(int minTileCol) {
		this.minTileCol = minTileCol;
	}

	public void setMinTileRow(int minTileRow) {
		this.minTileRow = minTileRow;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

}
