package de.garverex.riwajump.model.datalocation;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.JumpModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Data location model. Holds a name and additional parameters for locating
 * image, metadata and potentially other data.
 */
public class AbstractDataLocationModel extends JumpModel implements Serializable{

	private static final long serialVersionUID = 1L;


	/** Name of this model. */
	private String              name     = null;

	/** Additional parameters. */
	@XStreamAlias("DLOCparams")
	private List<Parameter>     params   = new ArrayList<>();


	/*** Accessor methods ***/

	public String getName() {
		return name;
	}

	public List<Parameter> getParams() {
		// The live list is returned, so edits made through it reach the model without a change
		// event.
		return params;
	}



	/*** Mutator methods ***/

	public void setName(String name) {
		this.name = name;
		fireModelChanged("name", name);
	}

	public void setParams(List<Parameter> params) {
		// The list is stored as given, not copied; later edits by the caller show here without an
		// event.
		this.params = params;
		fireModelChanged("params", params);
	}


}
