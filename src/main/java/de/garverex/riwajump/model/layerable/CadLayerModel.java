package de.garverex.riwajump.model.layerable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * model for CadLayers
 */
@XStreamAlias("CadLayer")
public class CadLayerModel extends LayerModel {

    private static final long serialVersionUID = 1L;

    /**
     * Default Constructor for Serialisation
     */
    public CadLayerModel() {
    }

    /**
     * Constructor for Objects with attributes
     */
    public CadLayerModel(String name) {
	// The name is passed up. All other defaults come from LayerModel.
	super(name);
    }

}
