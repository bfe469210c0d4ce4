/*
 * Value object for one model change, carrying the source model, a property name and a value in
 * final fields set once by the constructor.
 */
package de.garverex.riwajump.model.event;

import de.garverex.riwajump.model.JumpModel;

public class JumpModelEvent {

	private final JumpModel model;
	private final String propertyName;
	/**
	 * Can be null; the datastore collection's clear notification passes null here.
	 */
	private final Object propertyValue;

	public JumpModelEvent(JumpModel model, String propertyName, Object propertyValue) {
		this.model = model;
		this.propertyName = propertyName;
		this.propertyValue = propertyValue;
	}

	public JumpModel getModel() {
		return model;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public Object getPropertyValue() {
		return propertyValue;
	}

}
