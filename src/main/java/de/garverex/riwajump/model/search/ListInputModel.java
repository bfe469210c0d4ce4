/*
 * Describes a list-style input of a global search by naming a datatype and its key and value
 * attributes, stored by XStream under short aliases and defaulting to empty strings. Each setter
 * assigns its field first and then fires a change event named after that field with the new value.
 */
package de.garverex.riwajump.model.search;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Model for a list field input in a global search.
 */
@XStreamAlias("listinput")
public class ListInputModel extends SearchInputModel {

	/** Serial version id */
	private static final long serialVersionUID = 1L;

	//------------ Instance variables ---------------------------------------------------------------------------------

	@XStreamAlias("dtname")
	private String datatypeName = "";

	@XStreamAlias("key")
	private String keyAttribute = "";

	@XStreamAlias("value")
	private String valueAttribute = "";

	//------------ Instance methods -----------------------------------------------------------------------------------

	@Override
	public ListInputModel clone() throws CloneNotSupportedException {
		// A shallow copy is enough because the only fields added here are immutable strings; the
		// narrowed return type spares callers a cast.
		return (ListInputModel) super.clone();
	}

	public String getDatatypeName() {
		return this.datatypeName;
	}

	public String getKeyAttribute() {
		return this.keyAttribute;
	}

	public String getValueAttribute() {
		return this.valueAttribute;
	}

	public void setDatatypeName(String datatypeName) {
		this.datatypeName = datatypeName;
		// Firing after the assignment lets listeners read the new value back through the getter.
		fireModelChanged("datatypeName", datatypeName);
	}

	public void setKeyAttribute(String keyAttribute) {
		this.keyAttribute = keyAttribute;
		fireModelChanged("keyAttribute", keyAttribute);
	}

	public void setValueAttribute(String valueAttribute) {
		this.valueAttribute = valueAttribute;
		fireModelChanged("valueAttribute", valueAttribute);
	}

}
