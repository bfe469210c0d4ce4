package de.garverex.riwajump.model.layerable;

import de.garverex.riwajump.model.JumpModel;

import java.io.Serializable;
import java.util.Objects;

/**
 * Class for Generating the Object viewName of layerManager
 * 
 */
public class ViewCategory extends JumpModel implements Serializable {

    private static final long serialVersionUID = 1L;
    /** view status of viewName */
    private boolean layersVisible;
    /** name of viewName */
    private String viewName;
    /** description of viewName */
    private String description;

    /**
     * defines an equals-Method (if two subcategories have the same name, they should override the properties of each
     * other in viewcategories)
     */
    @Override
    public boolean equals(final Object o) {
	if (o == null) {
	    return false;
	}
	if (!(o instanceof ViewCategory)) {
	    return false;
	} else if (this == o) {
	    return true;
	} else {
	    // Equality depends on viewName alone, so differing visibility or description do not
	    // matter. Two instances with null names are equal.
	    return Objects.equals(getViewName(), ((ViewCategory) o).getViewName());
	}
    }

    /**
     * Gets description of viewName
     * 
     * @return the description
     */
    public String getDescription() {
	return description;
    }

    /**
     * get viewName of this viewName
     * 
     * @return Name of viewName as String
     */
    public String getViewName() {
	return viewName;
    }

    /**
     * hashCode needed for hashmaps, consistent with equals
     */
    @Override
    public int hashCode() {
	int res = 5;
	// Only viewName feeds the hash, matching equals. A null name gives 23 * 5 = 115. Changing
	// viewName after putting the object in a hash set or map makes it unfindable there.
	res = 23 * res + (viewName != null ? viewName.hashCode() : 0);
	return res;
    }

    /**
     * get status of viewName
     * 
     * @return status of visibility of viewName
     */
    public boolean isLayersVisible() {
	return layersVisible;
    }

    /**
     * Sets description of viewName
     * 
     * @param description
     *            the description to set
     */
    public void setDescription(final String description) {
	this.description = description;
	fireModelChanged("description", description);
    }

    /**
     * Sets the status of viewName if true all layers beneath this category are visible
     * 
     * @param layersVisible
     *            . the layersVisible to set
     */
    public void setLayersVisible(final boolean layersVisible) {
	this.layersVisible = layersVisible;
	fireModelChanged("layersVisible", layersVisible);
    }

    /**
     * set viewName for viewName
     */
    public void setViewName(final String strViewNameC) {
	this.viewName = strViewNameC;
	fireModelChanged("viewName", strViewNameC);
    }

}
