package de.garverex.riwajump.model.layerable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("labelLayer")
public class LabelLayerModel extends LayerModel {

    private static final long serialVersionUID = 1L;

    /** is the label text editable */
    private boolean labelTextEditable;

    /**
     * Default Constructor for Serialisation
     */
    public LabelLayerModel() {
        super();
        // False matches the field default, which is also what the named constructor relies on.
        labelTextEditable = false;
    }

    /**
     * Constructor for Objects with attributes
     */
    public LabelLayerModel(String name) {
        super(name);
    }

    /**
     * @return <CODE>true</CODE> if label-Text is editable
     */
    public boolean isLabelTextEditable() {
	return labelTextEditable;
    }

    /**
     * @param labelTextEditable set <CODE>true</CODE> if label-Text is editable
     */
    public void setLabelTextEditable(boolean labelTextEditable) {
	// Unlike the other setters, this one fires no model change event.
	this.labelTextEditable = labelTextEditable;
    }
}
