package de.garverex.riwajump.model.style.theme;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.style.BasicStyleModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Ableitung der Basisklasse eines statischen Themes für diskrete Themewerte.
 * 
 */
@XStreamAlias("staticDiscreteThemeSource")
public class StaticDiscreteThemeSourceModel extends BasicStaticThemeSourceModel<String> {

	/**
	 * Maps each theme key, parsed as a double, back to its key string. It is built lazily and not
	 * serialized. clearCachedMaps drops it, so it is rebuilt on the next number lookup.
	 */
	private transient Map<Number, String> mapNumbers = null;

	/**
	 * Standardkonstruktor.
	 */
	public StaticDiscreteThemeSourceModel() {
		super();
	}

	public StaticDiscreteThemeSourceModel(Map<Object, BasicStyleModel> styleMap,
			Map<Object, Object> labelMap, BasicStyleModel defaultStyle) {
		super(styleMap, labelMap, defaultStyle);
	}

	/** Hilfsmethode zum Zwischenspeichern der Zahlenwerte als Referenz für die Suche. */
	private void fillNumbers() {
		mapNumbers = new HashMap<Number, String>();
		for (final ThemeModel themeModel : getThemes()) {
			final Object key = themeModel.getKey();
			// Every key must parse as a number once a Number is looked up, or
			// NumberFormatException is thrown. Keys "1" and "1.0" both become 1.0, and the later
			// one wins.
			final double value = Double.parseDouble(key.toString());
			mapNumbers.put(value, key.toString());
		}
	}

	@Override
	public void clearCachedMaps() {
		super.clearCachedMaps();
		mapNumbers = null;
	}

	/**
	 * Erzeugung einer neuen HashMap.
	 */
	@Override
	protected <T, U> Map<T, U> createMap() {
		return new HashMap<T, U>();
	}

	/**
	 * Liefert das Theme für einen bestimmten Datenpunkt, wenn ein entsprechendes Modell existiert.
	 */
	@Override
	public ThemeModel getTheme4Object(Object obj) {
		final Map<String, ThemeModel> checkMap = getValueToThemeModelMap();
		if (obj == null) {
			return null;
		} else if (obj instanceof Number) {
			if (mapNumbers == null) {
				fillNumbers();
			}
			// Matching on doubleValue lets Integer 3 find the key "3.0" as well as "3".
			final String value = mapNumbers.get(((Number) obj).doubleValue());
			if (value != null) {
				return checkMap.get(value);
			}
			return null;
		} else {
			// Non-numeric values are trimmed, so " A " finds the key "A".
			return checkMap.get(obj.toString().trim());
		}
	}

}
