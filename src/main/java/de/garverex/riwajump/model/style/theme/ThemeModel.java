package de.garverex.riwajump.model.style.theme;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.JumpModel;
import de.garverex.riwajump.model.style.BasicStyleModel;

import java.io.Serializable;

/**
 * Modell für ein Layer-Theme mit Beschreibung, Schlüssel und Stil.
 * 
 */
@XStreamAlias("theme")
public final class ThemeModel extends JumpModel implements Serializable, Cloneable {

	/** Versionsnummer für Serialisierung */
	private static final long serialVersionUID = 1L;

	private Object key;
	private String label;
	private BasicStyleModel style;

	public ThemeModel() {
		// Standardkonstruktor
	}

	/**
	 * @param key
	 *            Schlüssel
	 * @param label
	 *            Beschreibung
	 * @param style
	 *            Stil
	 */
	public ThemeModel(Object key, String label, BasicStyleModel style) {
		this.key = key;
		this.label = label;
		this.style = style;
	}

	/**
	 * The key and label are shared with the original. Only the style is copied.
	 */
	@Override
	public ThemeModel clone() {
		BasicStyleModel newStyle = null;
		try {
			if (style != null) {
				newStyle = style.clone();
			}
		} catch (final Throwable e) {
			// Stil konnte nicht kopiert werden, Klon erhält keinen Stil
		}
		return new ThemeModel(key, label, newStyle);
	}

	/**
	 * Liefert den Schlüssel des Themas.
	 * 
	 * @return Schlüssel des Themas
	 */
	public Object getKey() {
		return key;
	}

	/**
	 * Liefert die Beschreibung des Themas.
	 * 
	 * @return Beschreibung des Themas
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Liefert den Stil des Themas.
	 * 
	 * @return Stil des Themas
	 */
	public BasicStyleModel getStyle() {
		return style;
	}

	@Override
	public String toString() {
		return String.format("Theme '%s' (%s): %s", getLabel(), getKey(), getStyle());
	}

}
