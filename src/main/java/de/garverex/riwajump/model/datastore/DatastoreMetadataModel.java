package de.garverex.riwajump.model.datastore;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.JumpModel;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Model for metadata about a datastore. {@code DatastoreMetadataModel}
 * objects can be added to a {@code DMDCollectionModel} object.
 */
@XStreamAlias("dmd")
public class DatastoreMetadataModel extends JumpModel implements Serializable, Cloneable, Comparable<DatastoreMetadataModel>{

	private static final long serialVersionUID = 1L;

	@XStreamAlias("name")
	private String name;

	@XStreamAlias("datname")
	private String dataName;

	/**
	 * Empty until setParams is called.
	 */
	private Map<String, Serializable> params;


	/**
	 * Constructor.
	 */
	public DatastoreMetadataModel() {
		super();
		name      = null;
		dataName  = null;
		params    = new HashMap<>();
	}

	/**
	 * Constructor.
	 * @param name Name of this datastore.
	 */
	public DatastoreMetadataModel(String name)
	{
		// Same as the two-argument form with a null data name.
		this(name, null);
	}

	/**
	 * Constructor.
	 * @param name Name of this datastore.
	 * @param dataName Contents of this model.
	 */
	public DatastoreMetadataModel(String                        name,
										String dataName)
	{
		params    = new HashMap<>();

		this.name = name;
		this.dataName = dataName;
	}

	/**
	 * Accessor method.
	 * @return Contents of this model.
	 */
	public String getDataName() {
		return dataName;
	}

	/**
	 * Accessor method.
	 * @return Name of this datastore.
	 */
	public String getName(){
		return name;
	}

	/**
	 * Accessor method.
	 * @return Unmodifiable map of parameters.
	 */

	public Map<String, Serializable> getParams() {
		// A view, not a copy; after setParams it still shows the old map, because setParams
		// installs a new one.
		return Collections.unmodifiableMap(params);
	}

	/** {@inheritDoc} */
	@Override
	public final int compareTo(DatastoreMetadataModel model) {
		// Orders by name only, case-sensitively; a null name on either side throws
		// NullPointerException.
		return this.getName().compareTo(model.getName());
	}

	/** {@inheritDoc} */
	@Override
	public DatastoreMetadataModel clone() throws CloneNotSupportedException {
		// Shallow copy: the clone shares the params map with the original until either side calls
		// setParams.
		return (DatastoreMetadataModel) super.clone();
	}

	/**
	 * Mutator method.
	 * @param dataName Contents of this model.
	 */
	public void setDataName(String dataName){
		this.dataName = dataName;
		fireModelChanged("dataName", dataName);
	}

	/**
	 * Mutator method.
	 * @param name Name of this datastore.
	 */
	public void setName(String name){
		this.name = name;
		fireModelChanged("name", name);
	}

	/**
	 * Mutator method.
	 * @param params Map of parameters; it is copied.
	 */

	public void setParams(Map <String, Serializable> params) {
		// Copied so callers cannot change params without an event; a null argument throws
		// NullPointerException.
		this.params = new HashMap<>(params);
		fireModelChanged("params", Collections.unmodifiableMap(this.params));
	}

}
