package de.garverex.riwajump.model.search;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Model for a text field input in a global search.
 */
@XStreamAlias("fieldinput")
public class FieldInputModel extends SearchInputModel {

	/** Serial version id */
	private static final long serialVersionUID = 1L;

}
