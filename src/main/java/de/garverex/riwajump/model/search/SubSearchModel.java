package de.garverex.riwajump.model.search;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Model holding all information of a sub search configuration.
 */
@XStreamAlias("subsearch")
public class SubSearchModel extends SearchModel {

	/** Serial version id */
	private static final long serialVersionUID = 1L;

}
