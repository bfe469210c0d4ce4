package de.garverex.riwajump.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Entity class with generic properties like the 
 * jump Blackboard.
 * <br/><br/>
 * Example: <code>
 * Blackboard bb = new Blackboard();<br/>
 * bb.put("program/lastCommand", "create-point");
 * <br/>
 * </code>
 *
 */
public class Blackboard implements Serializable, Cloneable 
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Keys are unique; a second put with the same key replaces the earlier value. HashMap also
	 * accepts a null key and null values.
	 */
	private final Map<String, Object> 	properties;

	public Blackboard()
	{
		properties = new HashMap<String, Object>();
	}

	/**
	 * Returns the value with the specified key from the properties Map
	 */
	public Object get(String key)
	{
		return this.properties.get(key);
	}

	/**
	 * Put the specified value-key pair to the map of properties.
	 */
	public Blackboard put(String key, Object value)
	{
		this.properties.put(key, value);
		return this;
	}

	/**
	 * Get the the boolean property with the specified key. If this property 
	 * does not exist in the properties map, it will be added and then returned
	 * using the "defaultValue" as return value 
	 * @param key
	 * @param defaultValue if the key does not exist in the properties yet, the value of this parameter will be put to the properties map and returend by this method
	 * @return The boolean property identified by the key, in conjunction with the value of the defaultvalue parameter, if the key does not exist in the properties. Returns the value of defaultValue.
	 */
	public boolean get(String key, boolean defaultValue)
	{
		// A stored null counts as absent, so a key mapped to null is overwritten with the default.
		if(get(key) == null)
			put(key, defaultValue);
		
		// Throws ClassCastException if the key already holds a non-Boolean value, for example an
		// Integer put earlier.
		return getBoolean(key);
	}
	
	public Blackboard put(String key, boolean value)
	{
		put(key, Boolean.valueOf(value));
		return this;
	}

	public Blackboard put(String key, int value)
	{
		// Stored as Integer, so getInt works on it but getDouble throws ClassCastException;
		// put("k", 3) is read back by getInt only.
		put(key, new Integer(value));
		return this;
	}

	public Blackboard put(String key, double value)
	{
		put(key, new Double(value));
		return this;
	}

	/**
	 * Get the the double property with the specified key. If this property 
	 * does not exist in the properties map, it will be added and then returned
	 * using the "defaultValue" as return value 
	 * @param key
	 * @param defaultValue if the key does not exist in the properties yet, the value of this parameter will be put to the properties map and returend by this method
	 * @return The double property identified by the key, in conjunction with the value of the defaultvalue parameter, if the key does not exist in the properties. Returns the value of defaultValue.
	 */
	public double get(String key, double defaultValue)
	{
		if(get(key) == null)
			put(key, defaultValue);
		
		// Only a Double is accepted here; an Integer stored under the key makes the cast fail
		// rather than widen.
		return getDouble(key);
	}

	/**
	 * Get the the int property with the specified key. If this property 
	 * does not exist in the properties map, it will be added and then returned
	 * using the "defaultValue" as return value 
	 * @param key
	 * @param defaultValue if the key does not exist in the properties yet, the value of this parameter will be put to the properties map and returend by this method
	 * @return The int property identified by the key, in conjunction with the value of the defaultvalue parameter, if the key does not exist in the properties. Returns the value of defaultValue.
	 */
	public int get(String key, int defaultValue)
	{
		if(get(key) == null)
			put(key, defaultValue);
		
		return getInt(key);
	}

	/**
	 * Get the the String property with the specified key. If this property 
	 * does not exist in the properties map, it will be added and then returned
	 * using the "defaultValue" as return value 
	 * @param key
	 * @param defaultValue if the key does not exist in the properties yet, the value of this parameter will be put to the properties map and returend by this method
	 * @return The String property identified by the key, in conjunction with the value of the defaultvalue parameter, if the key does not exist in the properties. Returns the value of defaultValue.
	 */
	public String get(String key, String defaultValue)
	{
		// A null defaultValue leaves the key mapped to null, so the getString that follows returns
		// null.
		if(get(key) == null)
			put(key, defaultValue);
		
		return getString(key);
	}

	/**
	 * Returns the property with the specified key. If property does not 
	 * exist it will be initialized with the parameter defaultValue.
	 * 
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public Object get(String key, Object defaultValue)
	{
		if(get(key) == null)
			put(key, defaultValue);
			
		return get(key);
	}

	public Object clone()
	{
		// Copies entries into a new map, but the values themselves are shared between the original
		// and the clone.
		return new Blackboard().putAll(properties);
	}

	public boolean contains(String key)
	{
		// Unlike the defaulting getters, this is true for a key mapped to null.
		return properties.containsKey(key);
	}

	public boolean getBoolean(String key)
	{
		// Unboxing throws NullPointerException when the key is absent, and the same happens in
		// getDouble and getInt.
		return ((Boolean)get(key)).booleanValue();
	}

	public double getDouble(String key)
	{
		return ((Double)get(key)).doubleValue();
	}

	public int getInt(String key)
	{
		return ((Integer)get(key)).intValue();
	}

	public Map<String, Object> getProperties()
	{
		// Returns the live map, so changes made by the caller bypass the put methods and change
		// this blackboard directly.
		return this.properties;
	}

	public String getString(String key)
	{
		return (String)get(key);
	}

	public Blackboard putAll(Map<String, Object> map)
	{
		this.properties.putAll(map);
		return this;
	}

	public void remove(String key)
	{
		this.properties.remove(key);
	}
}
