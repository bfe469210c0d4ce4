package de.garverex.riwajump.model.layerable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * model for DimLayers
 */
@XStreamAlias("DimLayer")
public class DimLayerModel extends LayerModel{
   
    private static final long serialVersionUID = 1L;

    /**
     * Default Constructor for Serialisation
     */
    public DimLayerModel(){
	// The public no-argument constructor is used for deserialization. All defaults come from
	// LayerModel.
	super();
    }
    
    /**
     * Constructor for Objects with attributes
     */
    public DimLayerModel(String name){
	super(name);
    }
    
}
