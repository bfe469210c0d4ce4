package de.garverex.riwajump.model.datastore;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.JumpModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stores all datastores of a task.
 */
@XStreamAlias("dmdcol")
public class DMDCollectionModel extends JumpModel implements Serializable{

	private static final long serialVersionUID = 1L;


	/** List of datastores. */
	@XStreamAlias("dmdlist")
	private List<DatastoreMetadataModel>  datastoreMDM = new ArrayList<DatastoreMetadataModel>() ;

	public DMDCollectionModel() {

	}


	/**
	 * Add a new datastore model to this list.
	 * @param model Datastore model to be added
	 * @return true if operation was successful
	 */
	public boolean addDatastoreMDModel(DatastoreMetadataModel model){
		// XStream does not run field initializers when reading, so the list is null if its element
		// was absent.
		if(datastoreMDM == null)
			datastoreMDM = new ArrayList<DatastoreMetadataModel>();

		// ArrayList.add always returns true, so the event fires for every add, including
		// duplicates and null.
		if (datastoreMDM.add(model)){
			fireModelChanged("datastoreMDM_add",  model);
			return true;
		}
		return false;
	}


	/**
	 * Removes all datastore models from list
	 */
	public void clearList() {
		if (null != datastoreMDM) {
			datastoreMDM.clear();

			// Fires even when the list was already empty; the event value is null.
			fireModelChanged("datastoreMDM_clear", null);
		}
	}


	/**
	 * Get an immutable view of the contained datastore model.
	 * @return Unmodifiable list of datastore models
	 */
	public List<DatastoreMetadataModel> getDatastoreMDM() {
		// The view follows later adds and removes until setDatastoreMDM replaces the list.
		return Collections.unmodifiableList(datastoreMDM);
	}


	/**
	 * Removes a datastore model from this collection model
	 * @param  model datastore model
	 * @return true if successful
	 */
	public boolean removeDatastoreMDModel(DatastoreMetadataModel model) {
		if (null==datastoreMDM)
			return false;
		// Removes only the first equal entry; no event when nothing matched.
		if (datastoreMDM.remove(model)) {
			fireModelChanged("datastoreMDM_remove",  model);
			return true;
		}
		return false;
	}


	/**
	 * (Re)set the list of datastore models. The given list is copied.
	 *
	 * @param datastore the list of datastore models
	 */
	public void setDatastoreMDM(List<DatastoreMetadataModel> datastore) {
		// Copied so later edits to the caller's list cannot bypass the event; a null argument
		// throws NullPointerException.
		this.datastoreMDM = new ArrayList<>(datastore);
		fireModelChanged("datastoreMDM", Collections.unmodifiableList(this.datastoreMDM));
	}


}
