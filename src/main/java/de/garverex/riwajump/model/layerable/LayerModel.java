package de.garverex.riwajump.model.layerable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.Blackboard;
import de.garverex.riwajump.model.FeaturestoreMetadataModel;

/**
 * Model for Layers, which contain FeatureDocuments
 */
@XStreamAlias("layer")
public class LayerModel extends AbstractLayerableModel {

    private static final long serialVersionUID = 1L;
    /** blackboard of the layer */
    private final Blackboard blackboard;
    /** metadatamodel of layerables featurestore */
    private FeaturestoreMetadataModel fmd;
    /** is layer editable */
    private boolean editable;
    /** is layer selectable */
    private boolean selectable;
    /** describes if the layer is going to be drawn last */
    private boolean drawingLast;
    /** Flag for caching the whole content of the layer to memory */
    private boolean bolCacheAll;
    /** Flag for caching only the relevant features to memory */
    private boolean bolCacheMinEnv;
    /** Flag for rendering to save memory */
    private boolean bolRender2SaveMemory;
    /** for cached Layers this describes the grade of exceeding the layer viewport */
    private double dblCacheEnvSize;
    /** key of the label layer belonging to this layer */
    private String labelLayerKey;

    /**
     * Default Constructor for Serialisation
     */
    public LayerModel() {
	super();
	// Each layer owns exactly one blackboard. The field is final and has no setter, so it is never
	// swapped after construction.
	blackboard = new Blackboard();
	drawingLast = false;
	// Every layer starts with its own metadata model. setFmd may replace it with any value,
	// including null.
	fmd = new FeaturestoreMetadataModel();
	editable = false;
	// Layers start selectable but not editable. RedlineLayerModel overrides editable in its named
	// constructor.
	selectable = true;
	bolRender2SaveMemory = false;
	bolCacheAll = false;
	bolCacheMinEnv = false;
	dblCacheEnvSize = 0;
	labelLayerKey = null;
    }

    /**
     * Constructor for Objects with attributes
     */
    public LayerModel(String name) {
	// This repeats the defaults of the no-argument constructor, so a new field needs its default
	// set in both. labelLayerKey is left at its field default of null.
	super(name);
	blackboard = new Blackboard();
	drawingLast = false;
	fmd = new FeaturestoreMetadataModel();
	editable = false;
	selectable = true;
	bolRender2SaveMemory = false;
	bolCacheAll = false;
	bolCacheMinEnv = false;
	dblCacheEnvSize = 0;
    }

    /**
     * @return blackboard
     */
    public Blackboard getBlackboard() {
	return blackboard;
    }

    public double getDblCacheEnvSize() {
	return dblCacheEnvSize;
    }

    /**
     * @return fmd
     */
    public FeaturestoreMetadataModel getFmd() {
	return fmd;
    }

    /**
     * @return labelLayerKey
     */
    public String getLabelLayerKey() {
	return labelLayerKey;
    }

    /**
     * @return bolCacheAll
     */
    public boolean isBolCacheAll() {
	return bolCacheAll;
    }

    /**
     * @return bolCacheMinEnv
     */
    public boolean isBolCacheMinEnv() {
	return bolCacheMinEnv;
    }

    /**
     * @return bolRender2SaveMemory
     */
    public boolean isBolRender2SaveMemory() {
	return bolRender2SaveMemory;
    }

    /**
     * @return status of drawingLast
     */
    public boolean isDrawingLast() {
	return drawingLast;
    }

    /**
     * @return is Layer editable
     */
    public boolean isEditable() {
	return editable;
    }

    /**
     * @return is Layer selectable
     */
    public boolean isSelectable() {
	return selectable;
    }

    /**
     * @param bolCacheAll
     *            whether the layer data should be cached to memory
     */
    public void setBolCacheAll(final boolean bolCacheAll) {
	// The caching flags are independent. Setting one never clears the others.
	this.bolCacheAll = bolCacheAll;
	fireModelChanged("bolCacheAll", bolCacheAll);
    }

    /**
     * @param bolCacheMinEnv
     *            whether only the relevant layer data should be cached to memory
     */
    public void setBolCacheMinEnv(final boolean bolCacheMinEnv) {
	this.bolCacheMinEnv = bolCacheMinEnv;
	fireModelChanged("bolCacheMinEnv", bolCacheMinEnv);
    }

    /**
     * @param bolRender2SaveMemory
     *            whether the layer should be rendered to save memory
     */
    public void setBolRender2SaveMemory(final boolean bolRender2SaveMemory) {
	this.bolRender2SaveMemory = bolRender2SaveMemory;
	fireModelChanged("bolRender2SaveMemory", bolRender2SaveMemory);
    }

    /**
     * @param dblCacheEnvSize
     *            the area of the layer viewport which should be cached additionally
     */
    public void setDblCacheEnvSize(final double dblCacheEnvSize) {
	this.dblCacheEnvSize = dblCacheEnvSize;
	fireModelChanged("dblCacheEnvSize", dblCacheEnvSize);
    }

    /**
     * @param drawingLast
     *            whether the layer is drawn last
     */
    public void setDrawingLast(final boolean drawingLast) {
	this.drawingLast = drawingLast;
	fireModelChanged("drawingLast", drawingLast);
    }

    /**
     * @param editable
     *            set layer editable status
     */
    public void setEditable(final boolean editable) {
	this.editable = editable;
	fireModelChanged("editable", editable);
    }

    /**
     * @param fmd
     *            the fmd to set
     */
    public void setFmd(final FeaturestoreMetadataModel fmd) {
	this.fmd = fmd;
	fireModelChanged("fmd", fmd);
    }

    /**
     * @param labelLayerKey
     *            the labelLayerKey to set
     */
    public void setLabelLayerKey(final String labelLayerKey) {
	this.labelLayerKey = labelLayerKey;
	fireModelChanged("labelLayerKey", labelLayerKey);
    }

    /**
     * @param selectable
     *            set layer selectable status
     */
    public void setSelectable(final boolean selectable) {
	this.selectable = selectable;
	fireModelChanged("selectable", selectable);
    }
}
