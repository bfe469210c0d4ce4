package de.garverex.riwajump.model.layerable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.datalocation.AbstractDataLocationModel;
import de.garverex.riwajump.model.datalocation.GeoTiffDataLocationModel;

@XStreamAlias("rasterLayer")
public class RasterImageLayerModel extends AbstractLayerableModel {

    private static final long serialVersionUID = 1L;

    /** describes the resource to be loaded */
    private AbstractDataLocationModel rDataLoc;

    /**
     * Default Constructor for Serialisation
     */
    public RasterImageLayerModel() {
	super();
	// Defaults to a GeoTiff data location. setRDataLoc accepts any AbstractDataLocationModel
	// subtype.
	rDataLoc = new GeoTiffDataLocationModel();
    }

    /**
     * Constructor for Objects with Name attribute
     * 
     * @param name
     *            of AbstractLayerableModel
     */
    public RasterImageLayerModel(String name) {
	super(name);
	rDataLoc = new GeoTiffDataLocationModel();
    }

    /**
     * @return the rDataLoc
     */
    public AbstractDataLocationModel getRDataLoc() {
	return rDataLoc;
    }

    /**
     * @param dataLoc
     *            the rDataLoc to set
     */
    public void setRDataLoc(AbstractDataLocationModel dataLoc) {
	this.rDataLoc = dataLoc;
	// The event carries the field after assignment, which is the new location.
	fireModelChanged("rDataLoc", rDataLoc);
    }

}
