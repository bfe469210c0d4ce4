package de.garverex.riwajump.model.search;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Model holding all information of a search configuration.
 */
@XStreamAlias("rsearch")
public class RootSearchModel extends SearchModel {

	/** Serial version id */
	private static final long serialVersionUID = 1L;

	//------------ Instance variables ---------------------------------------------------------------------------------

	// List of inputs for the global search
	@XStreamAlias("inputs")
	private List<SearchInputModel> inputs = new ArrayList<>();

	// List of sub searches which to be used in one global search
	@XStreamAlias("subsearches")
	private List<SearchModel> subSearches = new ArrayList<>();

	// List of layer names used by this search
	@XStreamAlias("layers")
	private List<String> layers = new ArrayList<>();

	// Name of datastore the search will use
	@XStreamAlias("store")
	private String datastore = "";

	// Scale configured for this search
	@XStreamAlias("scale")
	private int scale = 500;

	// Name of the bsh search table
	@XStreamAlias("bshSearchTable")
	private String bshSearchTable = "";

	//------------ Instance methods -----------------------------------------------------------------------------------

	@Override
	public RootSearchModel clone() throws CloneNotSupportedException {

		// super.clone copies only references. The inputs and subSearches lists are replaced below.
		// The layers list stays shared, which works because this class only ever replaces it and
		// hands it out unmodifiable.
		RootSearchModel rootClone = (RootSearchModel) super.clone();

		// Clone the inputs list
		if (inputs != null) {
			List<SearchInputModel> inputClones = new ArrayList<>();
			for (SearchInputModel input : inputs) {
				inputClones.add(input.clone());
			}
			rootClone.inputs = inputClones;
		}

		// Clone the subsearches list and reassigned the root search model
		if (subSearches != null) {
			List<SearchModel> subSearchClones = new ArrayList<>();
			for (SearchModel subSearch : subSearches) {
				SearchModel subSearchClone = subSearch.clone();
				// SearchModel.clone is shallow, so each clone would still point at the original
				// root. Re-pointing keeps getRootSearchModel inside the cloned tree.
				subSearchClone.setRootSearchModel(rootClone);
				subSearchClones.add(subSearchClone);
			}
			rootClone.subSearches = subSearchClones;
		}

		return rootClone;
	}

	/**
	 * Used when unmarshalling of the global search model took place. All root search model must be
	 * set for every sub search item.
	 * 
	 * @return RootSearchModel with all sub child search model having it, as their root search
	 */
	private Object readResolve() {
		// rootSearchModel is transient, so it is not stored and comes back null after reading.
		// Every sub search is relinked to this instance here.
		for (SearchModel sub : subSearches) {
			sub.setRootSearchModel(this);
		}

		return this;
	}

	public boolean addInputField(SearchInputModel input) {

		// Initialize if not done yet
		if (inputs == null) {
			// A null list is tolerated here, in clone and in removeInputField.
			inputs = new ArrayList<>();
		}

		// If successfully added fire change
		if (inputs.add(input)) {
			fireModelChanged("inputs_add", input);
			return true;
		}

		return false;
	}

	public String getBshSearchTable() {
		return bshSearchTable;
	}

	public String getDatastore() {
		return datastore;
	}

	/**
	 * Returns the live list, unlike getLayers and getSubSearches. Changes made through it fire no
	 * event.
	 */
	public List<SearchInputModel> getInput() {
		return inputs;
	}

	/**
	 * Returns an unmodifiable list of layers.
	 * 
	 * @return list of loaded layers
	 */
	public List<String> getLayers() {
		return Collections.unmodifiableList(layers);
	}

	/**
	 * Convenience method to make further processing easier. Because the call of the method is for a
	 * RootSearchModel itself.
	 */
	@Override
	public RootSearchModel getRootSearchModel() {
		return this;
	}

	public int getScale() {
		return scale;
	}

	/**
	 * Returns an unmodifiable list of sub searches.
	 * 
	 * @return list of sub searches
	 */
	public List<SearchModel> getSubSearches() {

		return Collections.unmodifiableList(subSearches);
	}

	public boolean removeInputField(SearchInputModel inputField) {

		if (inputs != null && inputs.remove(inputField)) {
			fireModelChanged("inputs_remove", inputField);
			return true;
		}

		return false;
	}

	public void setBshSearchTable(String bshSearchTable) {
		this.bshSearchTable = bshSearchTable;
		fireModelChanged("bshSearchTable", bshSearchTable);
	}

	public void setDatastore(String name) {
		this.datastore = name;
		fireModelChanged("datastore", name);
	}

	public void setInput(List<SearchInputModel> inputFields) {
		// The list is copied so later changes to the caller's list do not reach the model.
		// Listeners get a separate copy.
		inputs = new ArrayList<>(inputFields);
		fireModelChanged("inputs", new ArrayList<>(inputFields));
	}

	public void setLayers(List<String> layer) {
		layers = new ArrayList<>(layer);
		fireModelChanged("layers", Collections.unmodifiableList(layers));
	}

	@Override
	public void setRootSearchModel(RootSearchModel rootSearchModel) {
		// A root is its own root, so a parent is refused. A RootSearchModel placed in another
		// root's subSearches makes clone and readResolve throw here.
		throw new UnsupportedOperationException("Object is of type RootSearchModel. Not possible to set parent search.");
	}

	public void setScale(int scale) {
		this.scale = scale;
		fireModelChanged("scale", scale);
	}

	public void setSubSearches(List<SearchModel> subSearches) {
		// The given searches keep whatever root they had. Only clone and readResolve link sub
		// searches to this root.
		this.subSearches = new ArrayList<>(subSearches);
		fireModelChanged("subSearches", Collections.unmodifiableList(this.subSearches));
	}

}
