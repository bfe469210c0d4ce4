/*
 * One name/value pair of a data location model, read by XStream as a DLOCparam element; the class
 * offers only getters.
 */
package de.garverex.riwajump.model.datalocation;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

/**
 * One additional name/value parameter of a data location model.
 */
@XStreamAlias("DLOCparam")
public class Parameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
