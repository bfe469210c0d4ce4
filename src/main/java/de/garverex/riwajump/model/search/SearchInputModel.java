package de.garverex.riwajump.model.search;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.JumpModel;

import java.io.Serializable;

/**
 * Base model for a search element for a global search
 */
public abstract class SearchInputModel extends JumpModel implements Serializable {

	/** Serial version id */
	private static final long serialVersionUID = 1L;

	//------------ Attributes -----------------------------------------------------------------------------------------

	// Database attribute connected to the input field
	@XStreamAlias("att")
	private String attribute = "";

	// Name of the input field, used for global search UI
	@XStreamAlias("name")
	private String name = "";

	// Value to search for, not persisted
	private transient Object searchValue = null;

	//------------ Instance methods -----------------------------------------------------------------------------------

	@Override
	public SearchInputModel clone() throws CloneNotSupportedException {
		// A shallow copy. searchValue refers to the same object in the original and the clone.
		return (SearchInputModel) super.clone();
	}

	public String getAttribute() {
		return attribute;
	}

	public String getName() {
		return name;
	}

	public Object getSearchValue() {
		return searchValue;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
		fireModelChanged("attribute", attribute);
	}

	public void setName(String name) {
		this.name = name;
		fireModelChanged("name", name);
	}

	public void setSearchValue(Object searchValue) {
		// Unlike the other setters this fires no event. The value is transient, so it is null
		// again after reading stored data.
		this.searchValue = searchValue;
	}

	@Override
	public String toString() {
		// The UI shows the input by its name. This returns null if the name was set to null.
		return name;
	}

}
