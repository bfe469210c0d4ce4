/*
 * Data location subtype that adds no fields of its own; XStream writes it under the element alias
 * DLOCgeotiff.
 */
package de.garverex.riwajump.model.datalocation;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("DLOCgeotiff")
public class GeoTiffDataLocationModel extends AbstractDataLocationModel{

	private static final long serialVersionUID = 1L;

}
