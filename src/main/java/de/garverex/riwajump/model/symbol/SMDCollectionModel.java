package de.garverex.riwajump.model.symbol;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.JumpModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Enthält das Modell einer XML Struktur für die SymbolstoreMetadataModel.
 * 
 */
@XStreamAlias("smdcol")
public class SMDCollectionModel extends JumpModel implements Serializable {

	/** Serialisierungs-ID */
	private static final long serialVersionUID = 1L;

	/** Liste aller SymbolstoreMetadata Informationen */
	@XStreamAlias("smdlist")
	private List<SymbolstoreMetadataModel> lstSymbolstoreMD;

	/**
	 * Liefert die Liste aller SymbolstoreMetadata Informationen.
	 * 
	 * @return SymbolstoreMetadata Liste
	 */
	public List<SymbolstoreMetadataModel> getLstSymbolstoreMD() {
		// Returns the live list, so changes made through it fire no model event. The list is null
		// until the setter is called.
		return lstSymbolstoreMD;
	}

	/**
	 * Legt eine neue Liste für die SymbolstoreMetadata Informationen fest.
	 * 
	 * @param lstSymbolstoreMD
	 *            SymbolstoreMetadata Liste
	 */
	public void setLstSymbolstoreMD(List<SymbolstoreMetadataModel> lstSymbolstoreMD) {
		// Keeps a private copy, so a null argument throws NullPointerException. Listeners get a
		// read-only view of that copy.
		this.lstSymbolstoreMD = new ArrayList<SymbolstoreMetadataModel>(lstSymbolstoreMD);
		fireModelChanged("lstSymbolstoreMD", Collections.unmodifiableList(this.lstSymbolstoreMD));
	}

}
