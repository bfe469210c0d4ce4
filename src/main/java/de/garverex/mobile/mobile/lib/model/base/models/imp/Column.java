package de.garverex.mobile.mobile.lib.model.base.models.imp;

import app.model.ObservableBean;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Serialized by XStream under the element name "column". Setters return this, so calls can be
 * chained.
 */
@XStreamAlias(value = "column")
public class Column extends ObservableBean {
	private String name;
	private Class<?> dataType;
	
	public Column(String name, Class<?> dataType) {
		this.name = name;
		this.dataType = dataType;
	}
	
	/**
	 * @return the dataType
	 */
	public Class<?> getDataType() {
		return dataType;
	}
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param dataType the dataType to set
	 * @return this column
	 */
	public Column setDataType(Class<?> dataType) {
		this.dataType = dataType;
		
		return this;
	}
	/**
	 * @param name the name to set
	 * @return this column
	 */
	public Column setName(String name) {
		this.name = name;
		
		return this;
	}
}
