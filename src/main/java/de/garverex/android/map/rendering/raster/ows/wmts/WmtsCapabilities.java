package de.garverex.android.map.rendering.raster.ows.wmts;

import de.garverex.android.map.rendering.raster.ows.Capabilities;

import java.util.Map;

public class WmtsCapabilities extends Capabilities {

	/** the timestamp of these capabilities */
	private long timestamp;

	/** the layers of the WMTS */
	private Map<String, Layer> layers;

	/** the TileMatrixSets of the WMTS */
	private Map<String, TileMatrixSet> tileMatrixSets;

	/**
	 * constructor with the parameter
	 *
	 * @param service the WMTS service
	 * @param title the title of this WMTS
	 * @param layers the hashmap of Layer instances for this WMTS
	 * @param tileMatrixSets the hashmap of TileMatrixSet instances for this WMTS
	 * @param timestamp the timestamp of these capabilities
	 */
	public WmtsCapabilities(WmtsSource service, String title, Map<String, Layer> layers, Map<String, TileMatrixSet> tileMatrixSets, long timestamp) {
		// The maps are stored as given, so later changes made to them by the caller are visible
		// here.
		super(title, service);
		this.layers = layers;
		this.tileMatrixSets = tileMatrixSets;
		this.timestamp = timestamp;
	}

	/**
	 * Get the Layer instance for the layer with given identifier
	 *
	 * @param identifier the identifier of the layer
	 * @return the layer of the WMTS service with this identifier
	 */
	public Layer getLayer(String identifier) {
		// Returns null for an unknown identifier, which makes GetTileRequest.buildUrl throw a
		// NullPointerException.
		return layers.get(identifier);
	}

	/* (non-Javadoc)
	 * @see de.garverex.android.map.rendering.raster.ows.Capabilities#getService()
	 */
	@Override
	public WmtsSource getService() {
		// The cast is safe because the constructor only accepts a WmtsSource.
		return (WmtsSource) super.getService();
	}

	public TileMatrixSet getTileMatrixSet(String identifier) {
		return tileMatrixSets.get(identifier);
	}

}
