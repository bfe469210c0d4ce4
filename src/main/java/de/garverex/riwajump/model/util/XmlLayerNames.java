/*
 * Names the XML tag used for each layer kind. isXmlLayer checks a tag against every constant with
 * case-sensitive equals and returns true on the first match, false for unknown or null names.
 */
package de.garverex.riwajump.model.util;

public enum XmlLayerNames {

	VECOTR_LAYER("layer"), DIM_LAYER("DimLayer"), WMS_LAYER("wmsLayer"), WMTS_LAYER("wmtsLayer"), CAD_LAYER("CadLayer"),
	REDLINE_LAYER("redlineLayer"), RASTER_LAYER("rasterLayer"), LABEL_LAYER("labelLayer");

	private final String tagName;

	private XmlLayerNames(String tagName) {
		this.tagName = tagName;
	}

	public static boolean isXmlLayer(String xmlTagName) {
		for (final XmlLayerNames zoomLayer : XmlLayerNames.values()) {
			if (zoomLayer.isEqualTo(xmlTagName)) {
				return true;
			}
		}
		return false;
	}

	public boolean isEqualTo(String xmlTagName) {
		return this.tagName.equals(xmlTagName);
	}

}
