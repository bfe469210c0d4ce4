package de.garverex.riwajump.model.symbol;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.JumpModel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Modell für ein Objekt, das Symbole gruppiert. Es beinhaltet den Namen und eine Map mit Parametern.
 * 
 */
@XStreamAlias("smd")
public class SymbolstoreMetadataModel extends JumpModel implements Serializable, Comparable<SymbolstoreMetadataModel> {

	/** Serialisierungs-ID */
	private static final long serialVersionUID = 1L;

	/** Name des Symbolstore-Modells */
	@XStreamAlias("name")
	private String strName = "";

	@Override
	public final int compareTo(SymbolstoreMetadataModel o) {
		// Sorts by name, case-sensitive. A null name on either side throws NullPointerException.
		return getStrName().compareTo(o.getStrName());
	}

	/** Ablage für die Symbolparameter */
	@XStreamAlias("params")
	private Map<String, Object> parameters = new HashMap<String, Object>();

	@Override
	public SymbolstoreMetadataModel clone() throws CloneNotSupportedException {
		// Shallow copy: the clone shares the same parameters map with the original.
		final SymbolstoreMetadataModel clone = (SymbolstoreMetadataModel) super.clone();
		return clone;
	}

	/**
	 * Liefert den Namen des Symbolstore-Modells.
	 * 
	 * @return Namen des Symbolstore-Modells.
	 */
	public String getName() {
		return strName;
	}

	/**
	 * Liefert die Symbolparameter.
	 * 
	 * @return veränderbare Map mit Symbolparametern.
	 */
	public Map<String, Object> getParameters() {
		return parameters;
	}

	/**
	 * Liefert den Namen des Symbolstore-Modells.
	 * 
	 * @return Namen des Symbolstore-Modells.
	 */
	public String getStrName() {
		return strName;
	}

	/**
	 * Legt die Symbolparameter fest.
	 * 
	 * @param parameters
	 *            Symbolparameter als Map
	 */
	public void setParameters(Map<String, Object> parameters) {
		// Stores the given map itself, without copying it, and fires no model event.
		this.parameters = parameters;
	}

}
