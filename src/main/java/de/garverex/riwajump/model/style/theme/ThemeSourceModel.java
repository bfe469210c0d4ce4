/*
 * Abstract base type for theme sources; subclasses supply cleanup and read and write access to a
 * default label and default style. The constructor is package-private, so only classes in this
 * package can extend it.
 */
package de.garverex.riwajump.model.style.theme;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.JumpModel;
import de.garverex.riwajump.model.style.BasicStyleModel;

/**
 * Grundtyp für die Themenbeschreibungen.
 * 
 */
@XStreamAlias("themeSource")
public abstract class ThemeSourceModel extends JumpModel<ThemeSourceModel> {

	/**
	 * Standardkonstruktor.
	 */
	ThemeSourceModel() {
	}

	public abstract void cleanUp();

	public abstract String getDefaultLabel();

	public abstract BasicStyleModel getDefaultStyle();

	public abstract void setDefaultLabel(String label);

	public abstract void setDefaultStyle(BasicStyleModel basicStyle);

}
