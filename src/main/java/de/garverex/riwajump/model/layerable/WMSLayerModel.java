package de.garverex.riwajump.model.layerable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.Blackboard;

@XStreamAlias("wmsLayer")
public class WMSLayerModel extends AbstractLayerableModel {

    private static final long serialVersionUID = 1L;

    /** blackboard of the layer */
    private final Blackboard blackboard;

    /**
     * Default Constructor for Serialisation
     */
    public WMSLayerModel() {
	super();
	// Each WMS layer gets its own blackboard. It is final with no setter, so it stays for the life
	// of the model.
	blackboard = new Blackboard();
    }

    /**
     * Constructor for Objects with Name attribute
     * 
     * @param name
     *            of AbstractLayerableModel
     */
    public WMSLayerModel(String name) {
	super(name);
	blackboard = new Blackboard();
    }

    /**
     * @return blackboard
     */
    public Blackboard getBlackboard() {
	return blackboard;
    }

}
