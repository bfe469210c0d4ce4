package de.garverex.riwajump.model.style.theme;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.Range;
import de.garverex.riwajump.model.style.BasicStyleModel;

import java.util.Map;

/**
 * Ableitung der Basisklasse eines statischen Themes für Wertebereiche.
 * 
 */
@XStreamAlias("staticRangeThemeSource")
public class StaticRangeThemeSourceModel extends BasicStaticThemeSourceModel<Range> {

	/**
	 * Standardkonstruktor.
	 */
	public StaticRangeThemeSourceModel() {
		super();
	}

	public StaticRangeThemeSourceModel(Map<Object, BasicStyleModel> styleMap,
			Map<Object, Object> labelMap, BasicStyleModel defaultStyle) {
		super(styleMap, labelMap, defaultStyle);
	}

	/**
	 * Erzeugung einer speziellen TreeMap, die mit Werteintervallen arbeiten kann.
	 */
	@Override
	protected <T, U> Map<T, U> createMap() {
		// Lookups go through Range.RangeTreeMap, so a data value can find the Range entry that
		// holds it, not only an equal Range key.
		return new Range.RangeTreeMap<T, U>();
	}

	/**
	 * Liefert das Theme für einen bestimmten Datenpunkt, wenn ein entsprechendes Modell existiert.
	 */
	@Override
	public ThemeModel getTheme4Object(Object obj) {
		final Map<Range, ThemeModel> checkMap = getValueToThemeModelMap();
		// The raw object is passed straight to the range map. Which types it accepts is up to
		// RangeTreeMap.
		return (obj == null) ? null : checkMap.get(obj);
	}

}
