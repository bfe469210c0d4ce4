/*
 * Abstract base for vertex styles holding a size (4 by default), fill and stroke colors that stay
 * null until set, and an enabled flag that starts false. Each setter stores the value and then
 * passes a property key and the new value to fireModelChanged; clone adds nothing to the inherited
 * copy.
 */
package de.garverex.riwajump.model.style;

import java.io.Serializable;

public abstract class VertexStyleModel extends StyleModel implements Serializable {


	private static final long serialVersionUID = 1L;

	private int size = 4; 
	private ColorModel fillColor;
	
	private ColorModel strokeColor;
	
	/**
	 * style is enabled. 
	 */
	private boolean enabled = false;

	public VertexStyleModel clone() throws CloneNotSupportedException {
		VertexStyleModel clone = (VertexStyleModel) super.clone();
		return clone; 
	}
	
	@Override
	public void cleanUp() {
	}

	public ColorModel getFillColor() {
		return this.fillColor;
	}

	public int getSize() {
		return this.size;
	}

	public ColorModel getStrokeColor() {
		return this.strokeColor;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		this.fireModelChanged("enabled", enabled);
	}
	
	public void setFillColor(ColorModel fillColor) {
		this.fillColor = fillColor;
		this.fireModelChanged("fillColor", fillColor);
	}

	public void setSize(int size) {
		this.size = size;
		this.fireModelChanged("size", size);
	}
	
	public void setStrokeColor(ColorModel strokeColor) {
		this.strokeColor = strokeColor;
		this.fireModelChanged("strokeColor", strokeColor);
	}

}
