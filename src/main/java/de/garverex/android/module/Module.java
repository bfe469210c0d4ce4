package de.garverex.android.module;

import app.cache.ModuleParams;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A module is identified by its key.
 */
public class Module implements Parcelable {

	// components used for marshalling

	private final static XStream xstream = new XStream();

	static {
		// XStream starts from deny-all here; only null, primitives, Module, String and the Number,
		// Collection and Map hierarchies may be read back, and any other type in the XML makes
		// fromXML throw.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[] { Module.class, String.class });
		xstream.allowTypeHierarchy(Number.class);
		xstream.allowTypeHierarchy(Collection.class);
		xstream.allowTypeHierarchy(Map.class);
	}

	/**
	 * Produces XML that unmarshal reads back; equality afterwards depends only on "mod_key".
	 */
	public static String marshal(final Module m) {
		return xstream.toXML(m);
	}

	/**
	 * Reads a marshalled Module, falling back to the inner map when direct reading fails, for
	 * example on a differently named root element.
	 */
	public static Module unmarshal(final String s) {
		try {
			return (Module) xstream.fromXML(s);
		} catch (final Exception e) {
			// fallback: strip the outer elements and read the inner map as a HashMap
			final int i = s.indexOf(">");
			// The fallback assumes two leading opening tags (root and field) and two trailing
			// closing tags; input without them makes substring throw, since indexOf yields -1 or
			// the cut runs past the end.
			final String s1 = s.substring(i + 1);
			final int j = s1.indexOf(">");
			final String s2 = s1.substring(j + 1);
			final int k = s2.lastIndexOf("<");
			final String s3 = s2.substring(0, k);
			@SuppressWarnings("unchecked")
			final Map<String, Object> map = (Map<String, Object>) xstream
					.fromXML("<java.util.HashMap>"
							+ s3.substring(0, s3.lastIndexOf("<"))
							+ "</java.util.HashMap>");

			// The map built by the fallback becomes the module's own map, not a copy.
			return new Module(map);
		}
	}

	// components for Parcelable use

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Two modules are equal when their "mod_key" values are equal, including both missing; all
	 * other entries are ignored.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Module other = (Module) obj;
		if (getKey() == null) {
			if (other.getKey() != null) {
				return false;
			}
		} else if (!getKey().equals(other.getKey())) {
			return false;
		}
		return true;
	}

	/**
	 * Hashes only the key so it stays consistent with equals; a module whose key changes moves to
	 * another bucket in a hash set or map.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (getKey() == null ? 0 : getKey().hashCode());
		return result;
	}

	public static final Parcelable.Creator<Module> CREATOR = new Parcelable.Creator<Module>() {
		@Override
		public Module createFromParcel(final Parcel in) {
			return new Module(in);
		}

		@Override
		public Module[] newArray(final int size) {
			return new Module[size];
		}
	};

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// Marker -1 tells the Parcel constructor that an XML string of the map follows; the other
		// layout is read with no marker check.
		dest.writeInt(-1);

		// String of serialized hashmap
		final String s = xstream.toXML(moduleInfo);
		dest.writeString(s);
	}

	/**
	 * Reads the int marker first, matching writeToParcel; the read order must stay in step with
	 * the writer.
	 */
	private Module(final Parcel in) {
		moduleInfo = new HashMap<String, Object>();
		final int i = in.readInt();
		if (i == -1) {
			@SuppressWarnings("unchecked")
			final Map<String, Object> map = (Map<String, Object>) xstream
					.fromXML(in.readString());
			moduleInfo.putAll(map);
		} else {
			// other parcel layout: read and discard its fields
			in.readString();
			in.readByte();
			in.readByte();
		}
	}

	/**
	 * Copy constructor
	 * 
	 * @param m
	 *            Module to be copied
	 */
	public Module(final Module m) {
		// Shallow copy: the new map is separate, but nested values such as the "mod_structs"
		// collection are shared with the original.
		moduleInfo = new HashMap<String, Object>();
		moduleInfo.putAll(m.moduleInfo);
	}

	/**
	 * Constructor for <code>Module</code>
	 * 
	 * @param moduleInfo
	 *            a hash map which contains all the modules information (exact
	 *            key names are specified within)
	 */
	public Module(final Map<String, Object> moduleInfo) {
		// Keeps the caller's map, so later changes on either side show through, and setters write
		// into it.
		this.moduleInfo = moduleInfo;
	}

	/**
	 * Run method which retrieves a boolean parameter from a hash map
	 * 
	 * @param moduleInfo
	 *            a hash map which contains key values as strings
	 * @param key
	 *            key of the parameter to retriever
	 * @return value of the parameter
	 */
	public static boolean retrieveBooleanParam(
			final Map<String, Object> moduleInfo, final String key) {
		// A missing key and a stored null both give false; a value that is not a Boolean throws
		// ClassCastException.
		if (moduleInfo.containsKey(key)) {
			final Boolean r = (Boolean) moduleInfo.get(key);
			if (r == null) {
				return false;
			} else {
				return r;
			}
		} else {
			return false;
		}
	}

	/**
	 * Run method which retrieves a integer parameter from a hash map
	 * 
	 * @param moduleInfo
	 *            a hash map which contains key values as strings
	 * @param key
	 *            key of the parameter to retriever
	 * @return value of the parameter
	 */
	public static Integer retrieveIntegerParam(
			final Map<String, Object> moduleInfo, final String key) {
		if (moduleInfo.containsKey(key)) {
			// Any Number is accepted and cut to int, so a Long or Double key loses its fraction or
			// high bits, e.g. 3.9 becomes 3.
			final Number r = (Number) moduleInfo.get(key);
			if (r == null) {
				return null;
			} else {
				return r.intValue();
			}
		} else {
			return null;
		}
	}

	/**
	 * Run method which retrieves a string parameter from a hash map
	 * 
	 * @param moduleInfo
	 *            a hash map which contains key values as strings
	 * @param key
	 *            key of the parameter to retriever
	 * @return value of the parameter
	 */
	public static String retrieveStringParam(final Map<String, Object> moduleInfo,
			final String key) {
		if (moduleInfo.containsKey(key)) {
			// A value that is not a String throws ClassCastException rather than giving null.
			final String r = (String) moduleInfo.get(key);
			if (r == null) {
				return null;
			} else {
				return r;
			}
		} else {
			return null;
		}
	}

	// hash map which contains all the modules information (exact key names are
	// specified within)
	private final Map<String, Object> moduleInfo;

	/**
	 * Gets availablity of the module
	 * 
	 * @return availability
	 */
	public String getAvailability() {
		final String availability = retrieveStringParam(moduleInfo,
				"module_availability");
		// "?" stands in when no availability is stored.
		return availability == null ? "?" : availability;
	}

	/**
	 * Gets descrition of the module
	 * 
	 * @return moduleInfo.get("mod_description")
	 */
	public String getDescription() {
		return retrieveStringParam(moduleInfo, "mod_description");
	}

	/**
	 * Gets specified extra attribute from module.
	 * 
	 * @param key
	 *            name of the attribute
	 * @return attribute value
	 */
	public Object getExtraAttribute(final String key) {
		return moduleInfo.get(key);
	}

	/**
	 * Run method which retrieves the module key
	 * 
	 * @return moduleInfo.get("mod_key")
	 */
	public Integer getKey() {
		return retrieveIntegerParam(moduleInfo, "mod_key");
	}

	/**
	 * Run method returns the name of the module
	 * 
	 * @return moduleInfo.get("mod_name")
	 */
	public String getName() {
		return retrieveStringParam(moduleInfo, "mod_name");
	}

	public Integer getPermissionId() {
		return retrieveIntegerParam(moduleInfo, "mod_link_mod_admin_id");
	}

	public String getPermissionName() {
		return retrieveStringParam(moduleInfo, "mod_link_mod_admin_name");
	}

	/**
	 * Runs through the list of structures and returns the first matching one.
	 * 
	 * @param structType
	 *            structure type key
	 * 
	 * @return a structure or null
	 */
	public ModuleParams getStructureOfType(final int structType) {
		// Builds a new list each call and returns the first match in collection order, so with
		// duplicate types the earlier one wins.
		for (final ModuleParams moduleParams : getStructures()) {
			if (structType == moduleParams.getStructTypeKey()) {
				return moduleParams;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public List<ModuleParams> getStructures() {
		final List<ModuleParams> list = new ArrayList<ModuleParams>();
		if (moduleInfo.containsKey("mod_structs")) {
			// Each element of "mod_structs" must be a map, otherwise the cast fails while
			// iterating; a missing entry gives an empty list, a null entry throws.
			for (final Map<String, Object> map : (Collection<Map<String, Object>>) moduleInfo
					.get("mod_structs")) {
				list.add(new ModuleParams(map));
			}
		}
		return list;
	}

	/**
	 * Gets whether a module has a db structure (type 1)
	 * 
	 * @return true if such a structure exists
	 */
	public boolean hasDbStructure() {
		// The type numbers 1, 2 and 3 follow the javadoc of these three methods.
		return getStructureOfType(1) != null;
	}

	/**
	 * Gets whether a module has a WMS structure (type 2)
	 * 
	 * @return true if such a structure exists
	 */
	public boolean hasWmsStructure() {
		return getStructureOfType(2) != null;
	}

	/**
	 * Gets whether a module has a WMTS structure (type 3)
	 * 
	 * @return true if such a structure exists
	 */
	public boolean hasWmtsStructure() {
		return getStructureOfType(3) != null;
	}

	/**
	 * Gets if a module isFullImport
	 * 
	 * @return isFullImport
	 */
	public boolean isFullImport() {
		return retrieveBooleanParam(moduleInfo, "module_fully_imported");
	}

	/**
	 * Run method retrieving information if module is mobile
	 * 
	 * @return moduleInfo.get("mod_ismobile")
	 */
	public boolean isMobile() {
		return retrieveBooleanParam(moduleInfo, "mod_ismobile");
	}

	/**
	 * Runs method getting online setting of the module
	 * 
	 * @return modulinfo.get("mod_onlyonline")
	 */
	public boolean isOnlyOnline() {
		return retrieveBooleanParam(moduleInfo, "mod_onlyonline");
	}

	/**
	 * Run method retrieving information if module is readonly
	 * 
	 * @return moduleInfo.get("mod_readonly")
	 */
	public boolean isReadonly() {
		return retrieveBooleanParam(moduleInfo, "mod_readonly");
	}

	/**
	 * Run method retrieving information if module is selected or not
	 * 
	 * @return moduleInfo.get("isSelected")
	 */
	public boolean isSelected() {
		return retrieveBooleanParam(moduleInfo, "isSelected");
	}

	/**
	 * Sets availablility
	 * 
	 * @param availability
	 *            of the module
	 */
	public void setAvailability(final String availability) {
		moduleInfo.put("module_availability", availability);
	}

	/**
	 * Sets extra attribute on module instance
	 * 
	 * @param key
	 *            of attribute
	 * @param value
	 *            of attribute
	 */
	public void setExtraAttribute(final String key, final Object value) {
		moduleInfo.put(key, value);
	}

	/**
	 * Sets whether it is fullImport
	 * 
	 * @param fullImport
	 *            status
	 */
	public void setFullImport(final boolean fullImport) {
		moduleInfo.put("module_fully_imported", fullImport);
	}

	/**
	 * Sets status for online settings
	 * 
	 * @param onlyOnline
	 *            status
	 */
	public void setOnlyOnline(final boolean onlyOnline) {
		moduleInfo.put("mod_onlyonline", onlyOnline);
	}

	/**
	 * Sets whether it is selected
	 * 
	 * @param bool
	 *            selection status
	 */
	public void setSelected(final boolean bool) {
		moduleInfo.put("isSelected", bool);
	}
}
