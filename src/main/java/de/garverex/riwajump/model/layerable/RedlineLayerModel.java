package de.garverex.riwajump.model.layerable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.datastore.DMDCollectionModel;

@XStreamAlias("redlineLayer")
public class RedlineLayerModel extends LayerModel {

    private static final long serialVersionUID = 1L;
    /**
     * scale extend of layer to edit
     */
    private int intDrawScale;
    /** DMDCollection for Redline LabelModel (BackUp) */
    private DMDCollectionModel redlineDMDCol;

    /**
     * Default Constructor for Serialisation
     */
    public RedlineLayerModel() {
	super();
	// Both constructors start with a draw scale of 1000 and no DMD collection.
	this.intDrawScale = 1000;
	this.redlineDMDCol = null;
    }

    /**
     * Constructor for Objects with Attributes
     */
    public RedlineLayerModel(String name) {
	super(name);
	this.intDrawScale = 1000;
	this.redlineDMDCol = null;
	// Only the named constructor makes the layer editable, and doing so fires an editable event.
	// The no-argument constructor keeps editable false from LayerModel.
	super.setEditable(true);
    }

    /**
     * gets Int of Drawscale
     * 
     * @return the intDrawScale
     */
    public int getIntDrawScale() {
	return intDrawScale;
    }

    /**
     * sets Int of Drawscale
     * 
     * @param intDrawScale
     *            the intDrawScale to set
     */
    public void setIntDrawScale(final int intDrawScale) {
	this.intDrawScale = intDrawScale;
	fireModelChanged("intDrawScale", intDrawScale);
    }

}
