package de.garverex.riwajump.model.search;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.JumpModel;

import java.io.Serializable;

/**
 * Abstract model holding all common information of a search configuration.
 */
@XStreamAlias("search")
public abstract class SearchModel extends JumpModel implements Serializable, Comparable<SearchModel> {

	/** Serial version id */
	private static final long serialVersionUID = 1L;

	//------------ Instance variables ---------------------------------------------------------------------------------

	// Name of search used for the widgets and dialogs
	@XStreamAlias("name")
	private String name = "";

	// Description of search, used for the widgets and dialogs
	@XStreamAlias("desc")
	private String description = "";

	// Name of the datatype the search will be executed on
	@XStreamAlias("dtname")
	private String datatypeName = "";

	// All attributes included in the proper search
	@XStreamAlias("atts")
	private String[] attributes = new String[] {};

	// Attribute name used to perform relationships for subsearches
	@XStreamAlias("link")
	private String linkAttribute = "";

	// Name of the key attribute
	@XStreamAlias("key")
	private String keyAttribute = "";

	// Name of the value attribute
	@XStreamAlias("value")
	private String valueAttribute = "";

	@XStreamAlias("numorder")
	private boolean orderNumeric = false;

	/**
	 * Transient, so it is not stored. RootSearchModel.readResolve and RootSearchModel.clone set it
	 * again. It stays null for a search that no root has linked.
	 */
	private transient RootSearchModel rootSearchModel = null;

	//------------ Instance methods -----------------------------------------------------------------------------------

	@Override
	public int compareTo(SearchModel other) {
		// A case-sensitive String comparison, so "B" sorts before "a". It decides the order in
		// SearchCollectionModel.sortList. A null name on either side throws NullPointerException.
		return getName().compareTo(other.getName());
	}

	@Override
	public SearchModel clone() throws CloneNotSupportedException {
		// A shallow copy. The attributes array is shared, so changing its elements affects both
		// copies. rootSearchModel still points at the old root until the caller resets it.
		return (SearchModel) super.clone();
	}

	public String[] getAttributes() {
		// Returns the stored array itself, not a copy.
		return attributes;
	}

	public String getDatatypeName() {
		return datatypeName;
	}

	public String getDescription() {
		return description;
	}

	public String getKeyAttribute() {
		return keyAttribute;
	}

	public String getLinkAttribute() {
		return linkAttribute;
	}

	public String getName() {
		return name;
	}

	public RootSearchModel getRootSearchModel() {
		return rootSearchModel;
	}

	public String getValueAttribute() {
		return valueAttribute;
	}

	public boolean isOrderNumeric() {
		return orderNumeric;
	}

	public void setAttributes(String[] attributes) {
		this.attributes = attributes;
		fireModelChanged("attributes", attributes);
	}

	public void setDatatypeName(String datatype) {
		this.datatypeName = datatype;
		fireModelChanged("datatypeName", datatype);
	}

	public void setDescription(String desc) {
		this.description = desc;
		fireModelChanged("description", desc);
	}

	public void setKeyAttribute(String keyAtt) {
		this.keyAttribute = keyAtt;
		fireModelChanged("keyAttribute", keyAtt);
	}

	public void setLinkAttribute(String linkAttribute) {
		this.linkAttribute = linkAttribute;
		fireModelChanged("linkAttribute", linkAttribute);
	}

	public void setName(String name) {
		this.name = name;
		fireModelChanged("name", name);
	}

	public void setOrderNumeric(boolean numeric) {
		this.orderNumeric = numeric;
		fireModelChanged("orderNumeric", numeric);
	}

	public void setRootSearchModel(RootSearchModel rootSearchModel) {
		// No event is fired. The link is runtime-only and is not part of the stored configuration.
		this.rootSearchModel = rootSearchModel;
	}

	public void setValueAttribute(String valAtt) {
		this.valueAttribute = valAtt;
		fireModelChanged("valueAttribute", valAtt);
	}

	@Override
	public String toString() {
		return getName();
	}

}
