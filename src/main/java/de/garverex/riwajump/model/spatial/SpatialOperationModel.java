package de.garverex.riwajump.model.spatial;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.JumpModel;

import java.io.Serializable;

/**
 * Serialized under the short alias "spatialOp"; renaming the alias breaks reading data stored
 * under the old one.
 */
@XStreamAlias("spatialOp")
public class SpatialOperationModel extends JumpModel implements Serializable,
        Comparable<SpatialOperationModel> {

    private static final long serialVersionUID = 1L;

    /**
     * The name is the identity of this model: equals, hashCode and compareTo all use only this
     * field.
     */
    private String strName = "SpOp";

    /* Source Element */
    private String strSourceLayerID = null;
    private String strSourceFilter = null;

    /**
     * Stored as a plain int and passed through unchanged; no range is checked here.
     */
    private int intMethod = 0;

    /** in select */
    private double dblMinArea = 0;

    private boolean bolTouch = true;

    /** in buffer */
    private boolean bolFeatureByFeature = false;
    /**
     * Defaults to 10000 when nothing else is set.
     */
    private double dblMaxTargetEnvSize = 10000;

    /** Target Element */
    private String strTargetLayerID = null;
    private String strTargetFilter = null;



    public SpatialOperationModel() {
    }

    /**
     * Only the name is set; every other field keeps its default.
     */
    public SpatialOperationModel(String strName) {
        this.strName = strName;
    }

    /**
     * Orders by name alone, in String natural order, which is case-sensitive. A null name on
     * either side throws a NullPointerException.
     */
    public int compareTo(SpatialOperationModel compareObj) {
        return this.strName.compareTo(compareObj.getStrName());
    }

    /**
     * Shallow copy from Object.clone. All fields are primitives or Strings, so the copy shares
     * nothing that can be changed.
     */
    @Override
    public SpatialOperationModel clone() throws CloneNotSupportedException {
        return (SpatialOperationModel) super.clone()
        ;
    }

    /**
     * Two models are equal when their names are equal, whatever their layers, filters or method.
     * This is consistent with compareTo and hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SpatialOperationModel) {
            // Calls equals on the other object's name, so a null name there throws.
            return ((SpatialOperationModel) obj).getStrName().equals(strName);
        } else {
            return false;
        }
    }

    /**
     * @return Returns the dblMaxTargetEnvSize.
     */
    public double getDblMaxTargetEnvSize() {
        return dblMaxTargetEnvSize;
    }

    /**
     * @return Returns the dblMinArea.
     */
    public double getDblMinArea() {
        return dblMinArea;
    }

    /**
     * @return Returns the intMethod.
     */
    public int getIntMethod() {
        return intMethod;
    }

    /**
     * @return Returns the strName.
     */
    public String getStrName() {
        return strName;
    }

    /**
     * @return Returns the strSourceFilter.
     */
    public String getStrSourceFilter() {
        return strSourceFilter;
    }

    /**
     * @return Returns the strSourceLayerID.
     */
    public String getStrSourceLayerID() {
        return strSourceLayerID;
    }

    /**
     * @return Returns the strTargetFilter.
     */
    public String getStrTargetFilter() {
        return strTargetFilter;
    }

    /**
     * @return Returns the strTargetLayerID.
     */
    public String getStrTargetLayerID() {
        return strTargetLayerID;
    }

    /**
     * Hashes the name only, so it matches equals. A null name gives 23 * 71 + 0 = 1633.
     */
    @Override
    public int hashCode() {
        int hash = 71;
        hash = 23 * hash + (this.strName != null ? this.strName.hashCode() : 0);
        return hash;
    }

    public boolean isBolFeatureByFeature() {
        return bolFeatureByFeature;
    }

    /**
     * @return Returns the bolTouch.
     */
    public boolean isBolTouch() {
        return bolTouch;
    }

    /**
     * @param bolFeatureByFeature
     *            The bolFeatureByFeature to set.
     */
    public void setBolFeatureByFeature(boolean bolFeatureByFeature) {
        this.bolFeatureByFeature = bolFeatureByFeature;
        // Listeners are notified after the field is set, so they read the new value.
        fireModelChanged("bolFeatureByFeature", bolFeatureByFeature);
    }

    /**
     * @param bolTouch
     *            The bolTouch to set.
     */
    public void setBolTouch(boolean bolTouch) {
        this.bolTouch = bolTouch;
        fireModelChanged("bolTouch", bolTouch);
    }

    /**
     * @param dblMaxTargetEnvSize
     *            The dblMaxTargetEnvSize to set.
     */
    public void setDblMaxTargetEnvSize(double dblMaxTargetEnvSize) {
        this.dblMaxTargetEnvSize = dblMaxTargetEnvSize;
        fireModelChanged("dblMaxTargetEnvSize", dblMaxTargetEnvSize);
    }

    /**
     * @param dblMinArea
     *            The dblMinArea to set.
     */
    public void setDblMinArea(double dblMinArea) {
        this.dblMinArea = dblMinArea;
        fireModelChanged("dblMinArea", dblMinArea);
    }

    /**
     * @param intMethod
     *            The intMethod to set.
     */
    public void setIntMethod(int intMethod) {
        this.intMethod = intMethod;
        fireModelChanged("intMethod", intMethod);
    }

    /**
     * @param strName
     *            The strName to set.
     */
    public void setStrName(String strName) {
        // The name is part of equals and hashCode. Changing it while the model sits in a hash set
        // or sorted collection leaves it misplaced there.
        this.strName = strName;
        fireModelChanged("strName", strName);
    }

    /**
     * @param strSourceFilter
     *            The strSourceFilter to set.
     */
    public void setStrSourceFilter(String strSourceFilter) {
        this.strSourceFilter = strSourceFilter;
        fireModelChanged("strSourceFilter", strSourceFilter);
    }

    /**
     * @param strSourceLayerID
     *            The strSourceLayerID to set.
     */
    public void setStrSourceLayerID(String strSourceLayerID) {
        this.strSourceLayerID = strSourceLayerID;
        fireModelChanged("strSourceLayerID", strSourceLayerID);
    }

    /**
     * @param strTargetFilter
     *            The strTargetFilter to set.
     */
    public void setStrTargetFilter(String strTargetFilter) {
        this.strTargetFilter = strTargetFilter;
        fireModelChanged("strTargetFilter", strTargetFilter);
    }

    /**
     * @param strTargetLayerID
     *            The strTargetLayerID to set.
     */
    public void setStrTargetLayerID(String strTargetLayerID) {
        this.strTargetLayerID = strTargetLayerID;
        fireModelChanged("strTargetLayerID", strTargetLayerID);
    }
}
