package de.garverex.android.map.rendering.raster.ows.wmts;

import android.content.Context;

/**
 * Model class for the WMTS TileMatrix element
 */
public class TileMatrix {

	/**
	 * pixel size in meter (standardized rendering pixel size of 0.28 mm),
	 * used to compute with the scale denominator
	 */
	public static final double SCALE_CONST = 0.28e-3;

	/** the XML Tag for the identifier of the TileMatrix */
	public static final String TAG_IDENTIFIER = "Identifier";

	/** the XML Tag for the scale denominator of the TileMatrix */
	public static final String TAG_SCALE_DENOM = "ScaleDenominator";

	/** the XML Tag for the top left corner coordinates of the TileMatrix */
	public static final String TAG_TOP_LEFT = "TopLeftCorner";

	/** the XML Tag for the width of the tiles for the TileMatrix */
	public static final String TAG_TILE_WIDTH = "TileWidth";

	/** the XML Tag for the height of the tiles for the TileMatrix */
	public static final String TAG_TILE_HEIGHT = "TileHeight";

	/** the XML Tag for the width of the tile matrix for the TileMatrix */
	public static final String TAG_MATRIX_WIDTH = "MatrixWidth";

	/** the XML Tag for the height of the tile matrix for the TileMatrix */
	public static final String TAG_MATRIX_HEIGHT = "MatrixHeight";

	/** the name fo this class to use in logging and errors */
	public static final String TAG = TileMatrix.class.getSimpleName();

	/** the parent tileMatrixSet */
	private final transient TileMatrixSet tileMatrixSet;

	/** the identifier given in the Capabilities of the WMTS */
	private String identifier;

	/** the scale denominator given in the Capabilities of the WMTS */
	private double scaleDenominator;

	/** the top left position given in the Capabilities of the WMTS */
	private String topLeftCorner;

	/** the tile width given in the Capabilities of the WMTS */
	private int tileWidth;

	/** the tile height given in the Capabilities of the WMTS */
	private int tileHeight;

	/** the number of Tiles in x direction */
	private int matrixWidth;

	/** the number of Tiles in y direction */
	private int matrixHeight;

	public TileMatrix(final TileMatrixSet tileMatrixSet) {
		this.tileMatrixSet = tileMatrixSet;
	}

	/**
	 * tile range in real world units
	 */
	private double computeTileSpan(final Context context, final int tilePixel) {
		return SCALE_CONST / metersPerUnit(context) * scaleDenominator * tilePixel;
	}

	/**
	 * Returns the conversion factor from 1 unit into number of meters.
	 *
	 * @return number of meters per unit. 1 if none is found
	 */
	private double metersPerUnit(final Context context) {

		// Falls back to 1 whenever the tile matrix set supplies no converter, which means the CRS
		// units are treated as meters.
		return (tileMatrixSet.getUnitConverterInMeter(context) != null) ? tileMatrixSet.getUnitConverterInMeter(context).getMetersPerUnit() : 1.;

	}

	/**
	 * Compute the tile span in x in CRS units
	 */
	public double computeTileSpanX(final Context context) {

		return computeTileSpan(context, getTileWidth());

	}

	/**
	 * Compute the tile span in y in CRS units
	 */
	public double computeTileSpanY(final Context context) {

		return computeTileSpan(context, getTileHeight());

	}

	/**
	 * @return the identifier of the TileMatrix
	 */
	public String getIdentifier() {
		return identifier;
	}

	/**
	 * @return the number of tiles in vertical direction
	 */
	public int getMatrixHeight() {
		return matrixHeight;
	}

	/**
	 * @return the number of tiles in horizontal direction
	 */
	public int getMatrixWidth() {
		return matrixWidth;
	}

	/**
	 * @return the scale denominator of the TileMatrix
	 */
	public double getScaleDenominator() {
		return scaleDenominator;
	}

	/**
	 * @return the tile height for this TileMatrix
	 */
	public int getTileHeight() {
		return tileHeight;
	}

	/**
	 * @return the tile width for this TileMatrix
	 */
	public int getTileWidth() {
		return tileWidth;
	}

	/**
	 * @return the top left corner of this TileMatrix in the map CRS
	 */
	public double[] getTopLeft() {
		// Expects two numbers separated by a single space; a null corner or fewer than two parts
		// throws at runtime.
		final String[] parts = getTopLeftCorner().split(" ");
		return new double[] { Double.parseDouble(parts[0]), Double.parseDouble(parts[1]) };
	}

	/**
	 * @return the top left corner of this TileMatrix in the map CRS
	 */
	public String getTopLeftCorner() {
		return topLeftCorner;
	}

	/**
	 * Set the identifier from the Capabilities of the WMTS Service
	 *
	 * @param identifier
	 */
	public void setIdentifier(final String identifier) {
		this.identifier = identifier;
	}

	public void setMatrixHeight(final int matrixHeight) {
		this.matrixHeight = matrixHeight;
	}

	public void setMatrixWidth(final int matrixWidth) {
		this.matrixWidth = matrixWidth;
	}

	/**
	 * Set the scale denominator from the Capabilities of the WMTS Service
	 *
	 * @param scaleDenominator
	 */
	public void setScaleDenominator(final double scaleDenominator) {

		this.scaleDenominator = scaleDenominator;

	}

	public void setTileHeight(final int tileHeight) {
		this.tileHeight = tileHeight;
	}

	public void setTileWidth(final int tileWidth) {
		this.tileWidth = tileWidth;
	}

	/**
	 * Set the top left corner from the Capabilities of the WMTS Service
	 *
	 * @param topLeftCorner
	 */
	public void setTopLeftCorner(final String topLeftCorner) {

		this.topLeftCorner = topLeftCorner;

	}

}
