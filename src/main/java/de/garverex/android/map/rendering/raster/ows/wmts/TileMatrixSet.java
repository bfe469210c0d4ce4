package de.garverex.android.map.rendering.raster.ows.wmts;

import projection.Projection;

import geo.crs.Crs;
import geo.crs.CrsRegistry;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.locationtech.jts.geom.Envelope;

/**
 * Groups the tile matrices of one set together with its supported CRS and its bounds.
 */
public class TileMatrixSet {

	public static final String TAG = TileMatrixSet.class.getSimpleName();

	/** the XML Tag for the identifier of the TileMatrixSet */
	public static final String TAG_IDENTIFIER = "Identifier";

	/** the xml tag for the supported CRS of the WMTS */
	public static final String TAG_SUPPORTED_CRS = "SupportedCRS";

	/** cached CoordinateReferenceSystem for supportedCRS value */
	private Crs cachedCrs = null;

	/** the identifier for this TileMatrixSet */
	private String identifier;

	/** the TileMatrix group for this TileMatrixSet */
	private List<TileMatrix> tileMatrixes = new ArrayList<>();

	/** the bounds of this TileMatrixSet */
	private Envelope bounds;

	/** the supported CRS for this TileMatrixSet */
	private String supportedCRS;

	public boolean addTileMatrix(final TileMatrix tileMatrix) {

		// No duplicate check is made and the order of addition is kept.
		return tileMatrixes.add(tileMatrix);

	}

	/**
	 * @return the bounds of this TileMatrixSet
	 */
	public Envelope getBounds() {
		return bounds;
	}

	/**
	 * Returns the Coordinate Reference System of the supported CRS, loaded lazily and cached.
	 *
	 * @return the CRS or null if no supported CRS is set
	 */
	public Crs getCoordinateReferenceSystem(final Context context) {

		// A blank CRS string is never looked up, and a null result is retried on the next call
		// because the cache stays null.
		if (cachedCrs == null && StringUtils.isNotBlank(supportedCRS)) {
			cachedCrs = CrsRegistry.findCrs(context, supportedCRS);
		}
		return cachedCrs;

	}

	/**
	 * @return the identifier of this TileMatrixSet
	 */
	public String getIdentifier() {
		return identifier;
	}

	/**
	 * @return the supported CRS of this TileMatrixSet
	 */
	public String getSupportedCRS() {
		return supportedCRS;
	}

	/**
	 * @return the TileMatrix list
	 */
	public List<TileMatrix> getTileMatrixes() {
		// Returns the live list, so callers can change it.
		return tileMatrixes;
	}

	/**
	 * The unit converter of this TileMatrixSet's CRS, or null without a CRS.
	 */
	public Projection getUnitConverterInMeter(final Context context) {

		final Crs crs = getCoordinateReferenceSystem(context);
		return crs != null ? crs.getProjection() : null;

	}

	/**
	 * Set the outer bounds of this TileMatrixSet
	 *
	 * @param bounds
	 */
	public void setBounds(final Envelope bounds) {
		this.bounds = bounds;
	}

	/**
	 * Set the identifier of this TileMatrixSet
	 *
	 * @param identifier
	 */
	public void setIdentifier(final String identifier) {
		this.identifier = identifier;
	}

	public void setSupportedCRS(final String supportedCRS) {
		this.supportedCRS = supportedCRS;
		// Clearing the cache forces the next getCoordinateReferenceSystem call to resolve the new
		// CRS string.
		cachedCrs = null; // gets loaded lazily next time on request
	}

}
