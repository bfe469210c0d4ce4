package de.garverex.riwajump.model.version;

import org.jdom2.Namespace;
import org.jdom2.Document;
import org.jdom2.Element;


import app.i18n.LocalizedStrings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Migrates versions 19 and 20: WMTS tile threshold, feature store edit flags and CRS, and theme
 * sources. Dynamic themes cannot be restored when going back.
 */
public class VConv_Prj_V19_V20 extends AbstractVersionConverter {

	private static final String CRS_FROM = "crsFrom"; //$NON-NLS-1$
	private static final String CRS_TO = "crsTo"; //$NON-NLS-1$
	static final String KEY_FILTER_DATE = "filterDate"; //$NON-NLS-1$
	static final String KEY_FILTER_TIME = "filterTime"; //$NON-NLS-1$
	private static final String SRS_XY = "xy"; //$NON-NLS-1$
	private static final String THEME_CLASS = "class"; //$NON-NLS-1$
	private static final String THEME_SOURCE = "themeSource"; //$NON-NLS-1$
	private static final String THEME_USE_RANGE = "useRange"; //$NON-NLS-1$
	private static final String V19_NO_INSERT = "noInsert"; //$NON-NLS-1$
	private static final String V20_DELETE_ALLOWED = "deleteAllowed"; //$NON-NLS-1$
	private static final String V20_INSERT_ALLOWED = "insertAllowed"; //$NON-NLS-1$

	private final LocalizedStrings i18n;

	public VConv_Prj_V19_V20() {
		i18n = new LocalizedStrings(LocalizedStrings.DEFAULT_LOCALE, "de.garverex.riwajump.model.i18n"); //$NON-NLS-1$
	}

	private void addCrsIfIdenticalForOldFormat(Element fmdElem) {
		Element crsFrom = fmdElem.getChild(CRS_FROM);
		Element crsTo = fmdElem.getChild(CRS_TO);
		// A missing or blank CRS means auto-projection in version 20; the old format needs
		// explicit "xy" on both sides. If only one element is missing, the one that exists stays
		// and a duplicate is added.
		if (crsFrom == null || crsTo == null || StringUtils.isBlank(crsFrom.getText()) || StringUtils.isBlank(crsTo.getText())) {
			crsFrom = new Element(CRS_FROM, fmdElem.getNamespace());
			crsFrom.setText(SRS_XY);
			fmdElem.addContent(crsFrom);
			crsTo = new Element(CRS_TO, fmdElem.getNamespace());
			crsTo.setText(SRS_XY);
			fmdElem.addContent(crsTo);
		}
	}

	private void addRangeElement(Element theme, boolean value) {
		Element rangeElem = new Element(THEME_USE_RANGE, theme.getNamespace());
		rangeElem.setText(BooleanUtils.toStringTrueFalse(value));
		theme.addContent(rangeElem);
	}

	private void convertDynamicToStaticTheme(Element theme, Element themeSource) {
		// Create a newly styled theme
		theme.removeContent(themeSource);
		this.addRangeElement(theme, false);
		Element newDefaultStyle = themeSource.getChild("templateStyle"); //$NON-NLS-1$
		themeSource.removeContent(newDefaultStyle);
		newDefaultStyle.setName("defaultStyle"); //$NON-NLS-1$
		// Assumes "templateStyle" with an "enabled" child, and a "useElseFilter" on the theme;
		// otherwise this throws a NullPointerException.
		newDefaultStyle.getChild("enabled").setText("true"); //$NON-NLS-1$ //$NON-NLS-2$
		theme.addContent(newDefaultStyle);
		theme.getChild("useElseFilter").setText("true"); //$NON-NLS-1$ //$NON-NLS-2$
		Element newDefaultLabel = new Element("defaultLabel", theme.getNamespace()); //$NON-NLS-1$
		newDefaultLabel.setText(this.i18n.getString("version.convert-v19-v20.dynamic-theme-not-supported")); //$NON-NLS-1$
		theme.addContent(newDefaultLabel);
		theme.addContent(new Element("themes", theme.getNamespace())); //$NON-NLS-1$
	}

	/**
	 * Converts the passed element if it matches, then all of its children recursively.
	 * @param proj Project element to convert.
	 */
	private void convertElement(Element proj) {
		if (this.isWmtsStyle(proj)) {
			this.introduceTileSetThreshold(proj);
		} else if (this.isFeatureStore(proj)) {
			// Change flags for new/deleted features
			this.replaceNoInsertWithNewDeleteAndInsertFlags(proj);
			// Remove crsFrom/crsTo elements for "autoprojection"
			this.removeCrsIfIdenticalForAutoProjection(proj);
			this.removeUselessFormatters(proj);
		} else if (this.isThemingStyle(proj)) {
			this.moveStaticThemeSettingsToNewSource(proj);
		}

		for (Element child : proj.getChildren()) {
			this.convertElement(child);
		}
	}

	private void introduceTileSetThreshold(Element parent) {
		Element thresh = new Element("tileSetThreshold", parent.getNamespace()); //$NON-NLS-1$
		// New WMTS layers get a threshold of 0.66.
		thresh.setText("0.66"); //$NON-NLS-1$
		parent.addContent(thresh);
	}

	/**
	 * Determines whether passed project element is a RIWAJUMP tag representing a feature
	 * store. This kind of appearance "fmd".
	 * @param proj Project element to test against.
	 * @return True if passed project element is a RIWAJUMP tag representing a feature
	 * store, otherwise false.
	 */
	private boolean isFeatureStore(Element proj) {
		return proj.getName().equals("fmd"); //$NON-NLS-1$
	}

	/**
	 * Determines whether passed project element is a RIWAJUMP tag representing a
	 * theming style. This kind of appearance "themingStyle".
	 * @param proj Project element to test against.
	 * @return True if passed project element is a RIWAJUMP tag representing a
	 * theming style, otherwise false.
	 */
	private boolean isThemingStyle(Element proj) {
		return proj.getName().equals("themingStyle"); //$NON-NLS-1$
	}

	/**
	 * Determines whether passed project element is a RIWAJUMP tag representing a
	 * WMTS layer. This kind of appearance "wmtsStyle".
	 * @param proj Project element to test against.
	 * @return True if passed project element is a RIWAJUMP tag representing a WMTS
	 * layer, otherwise false.
	 */
	private boolean isWmtsStyle(Element proj) {
		return proj.getName().equals("wmtsStyle"); //$NON-NLS-1$
	}

	private void moveStaticThemeSettingsToNewSource(Element proj) {
		// "useRange" is read before it is removed, because it decides the type of the new source.
		Element useRangeElem = proj.getChild(THEME_USE_RANGE);
		proj.removeChild(THEME_USE_RANGE);
		// Fill list with all members of theme element which do not belong to source directly
		Set<String> filter = new HashSet<String>();
		filter.add("enabled"); //$NON-NLS-1$
		filter.add("attributeName"); //$NON-NLS-1$
		filter.add("useElseFilter"); //$NON-NLS-1$
		// Members are collected before moving, so the child list is not changed while it is being
		// iterated.
		List<Element> all = new ArrayList<Element>();
		for (Element child : proj.getChildren()) {
			if (!filter.contains(child.getName())) {
				all.add(child);
			}
		}
		// Insert a new source whose type indicates a range theme or discrete theme
		Element source = new Element(THEME_SOURCE, proj.getNamespace());
		proj.addContent(source);
		// Only the text "true" gives a range source; a missing or other value gives a discrete
		// source.
		if (useRangeElem != null && "true".equals(useRangeElem.getValue())) { //$NON-NLS-1$
			source.setAttribute(THEME_CLASS, "staticRangeThemeSource"); //$NON-NLS-1$
		} else {
			source.setAttribute(THEME_CLASS, "staticDiscreteThemeSource"); //$NON-NLS-1$
		}
		// Move all theme members from theme to source
		for (Element member : all) {
			proj.removeContent(member);
			source.addContent(member);
		}
	}

	private void pullStaticThemeSourceMembersUp(Element theme, Element themeSource, boolean range) {
		this.addRangeElement(theme, range);
		theme.removeContent(themeSource);
		// Children are copied out before they are detached, to avoid changing the list during
		// iteration.
		List<Element> all = new ArrayList<Element>();
		for (Element themeSourceMember : themeSource.getChildren()) {
			all.add(themeSourceMember);
		}
		for (Element themeSourceMember : all) {
			themeSource.removeContent(themeSourceMember);
			theme.addContent(themeSourceMember);
		}
	}

	private void removeCrsIfIdenticalForAutoProjection(Element proj) {
		Element crsFrom = proj.getChild(CRS_FROM);
		Element crsTo = proj.getChild(CRS_TO);
		// Identical from and to CRS means no reprojection, so both are dropped and auto-projection
		// is used.
		if (crsFrom != null && crsTo != null && crsFrom.getText().equals(crsTo.getText())) {
			proj.removeChild(CRS_FROM);
			proj.removeChild(CRS_TO);
		}
	}

	/**
	 * Removes the theme source and moves its settings one level up into the theme.
	 * A dynamic theme source is turned into a static theme.
	 * @param proj Project element which is a theming style.
	 */
	private void removeThemeSourceAndConvertDynamicToStaticTheme(Element proj) {
		Element themeSource = proj.getChild(THEME_SOURCE);
		// Assumes the theme has a source with a "class" attribute; an unknown type stops the
		// conversion with an exception.
		String sourceType = themeSource.getAttribute(THEME_CLASS).getValue();
		switch (sourceType) {
		case "staticRangeThemeSource": //$NON-NLS-1$
			this.pullStaticThemeSourceMembersUp(proj, themeSource, true);
			break;
		case "staticDiscreteThemeSource": //$NON-NLS-1$
			this.pullStaticThemeSourceMembersUp(proj, themeSource, false);
			break;
		case "dynamicThemeSource": //$NON-NLS-1$
			this.convertDynamicToStaticTheme(proj, themeSource);
			break;
		default:
			throw new IllegalStateException("Theme Source Type " + sourceType + " is unknown."); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Removes tile set threshold setting.
	 * @param proj WMTS layer element to change.
	 */
	private void removeTileSetThreshold(Element proj) {
		proj.removeChild("tileSetThreshold"); //$NON-NLS-1$
	}

	/**
	 * Removes obsolete attribute formatting settings.
	 * @param proj Feature store element to change.
	 */
	private void removeUselessFormatters(Element proj) {
		final Namespace layer2 = proj.getNamespace();
		proj.removeChildren(KEY_FILTER_TIME, layer2);
		proj.removeChildren(KEY_FILTER_DATE, layer2);
	}

	private void replaceNewDeleteAndInsertFlagsWithOldNoInsert(Element featSource) {
		Element insertAllowed = featSource.getChild(V20_INSERT_ALLOWED);
		Element deleteAllowed = featSource.getChild(V20_DELETE_ALLOWED);
		// Assumes both flags exist; a missing one throws a NullPointerException.
		boolean i = "true".equals(insertAllowed.getText()); //$NON-NLS-1$
		boolean d = "true".equals(deleteAllowed.getText()); //$NON-NLS-1$
		featSource.removeChild(V20_INSERT_ALLOWED);
		featSource.removeChild(V20_DELETE_ALLOWED);
		// Add new noInsert flag which is true if features are neither insertable nor deletable
		Element noInsert = new Element(V19_NO_INSERT, featSource.getNamespace());
		// Going back loses information. For example, insert "true" and delete "false" gives
		// noInsert "false".
		noInsert.setText(Boolean.toString(!i && !d));
		featSource.addContent(noInsert);
	}

	private void replaceNoInsertWithNewDeleteAndInsertFlags(Element featSource) {
		Element noInsert = featSource.getChild(V19_NO_INSERT, featSource.getNamespace());
		// A missing "noInsert" means editing is allowed, so both new flags become "true". Only
		// "true" blocks them.
		boolean ni = noInsert == null || !"true".equals(noInsert.getText()); //$NON-NLS-1$
		featSource.removeChild(V19_NO_INSERT);
		Element insertAllowed = new Element(V20_INSERT_ALLOWED);
		Element deleteAllowed = new Element(V20_DELETE_ALLOWED);
		insertAllowed.setText(Boolean.toString(ni));
		deleteAllowed.setText(Boolean.toString(ni));
		featSource.addContent(insertAllowed);
		featSource.addContent(deleteAllowed);
	}

	private void unconvertElement(Element proj) {
		if (this.isWmtsStyle(proj)) {
			this.removeTileSetThreshold(proj);
		} else if (this.isFeatureStore(proj)) {
			this.replaceNewDeleteAndInsertFlagsWithOldNoInsert(proj);
			this.addCrsIfIdenticalForOldFormat(proj);
		} else if (this.isThemingStyle(proj)) {
			this.removeThemeSourceAndConvertDynamicToStaticTheme(proj);
		}

		for (Element child : proj.getChildren()) {
			this.unconvertElement(child);
		}
	}

	@Override
	public void convert(Document doc) {
		this.convertElement(doc.getRootElement());
	}

	@Override
	public boolean needsConversion(Document doc) {
		int version = AbstractVersionConverter.getProjectVersion(doc);
		return (version < 20);
	}

	@Override
	public int newVersionNumber() {
		return 20;
	}


	@Override
	public String oldVersionName() {
		return this.oldVersionNumber() + " Client 2.7.x"; //$NON-NLS-1$
	}

	@Override
	public int oldVersionNumber() {
		return 19;
	}

	@Override
	public boolean supportsUnconvert() {
		return true;
	}

	@Override
	public void unconvert(Document doc) {
		this.unconvertElement(doc.getRootElement());
	}
}
