package de.garverex.riwajump.model.version;

import b6.Layer2;
import b6.ProjectElement;
import b6.ProjectDocument;

import c6.ElementFilter;
import c6.ElementSelectors;
import c6.NamespaceElementFilter;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.IteratorUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Migrates a project document between versions 17 and 18 in both directions by walking the element
 * tree and rewriting matching elements in place.
 */
public class VConv_Prj_V17_V18 extends AbstractVersionConverter {

	private static final String FMD_ALLOW_GRAPHIC_DRAFTS = "allowGraphicDrafts";
	
	/**
	 * Each legacy code on the left of a pair is rewritten to the plain code beside it on
	 * conversion; unconvert leaves these codes as they are.
	 */
	private static final String GK3 = "31467"; //$NON-NLS-1$
	private static final String GK3_BW = "99999002"; //$NON-NLS-1$
	private static final String GK4 = "31468"; //$NON-NLS-1$
	private static final String GK4_BAYERN = "99999001"; //$NON-NLS-1$
	private static final String NEW_JTS_ENVELOPE = "org.locationtech.jts.geom.Envelope"; //$NON-NLS-1$
	private static final String NEW_JTS_PACKAGE = "org.locationtech.jts."; //$NON-NLS-1$
	private static final String OLD_JTS_ENVELOPE = "com.vividsolutions.jts.geom.Envelope"; //$NON-NLS-1$
	private static final String OLD_JTS_PACKAGE = "com.vividsolutions.jts."; //$NON-NLS-1$
	private static final String TAG_PARAMETER = "params"; //$NON-NLS-1$
	private static final String URL_PARAMETER = "url"; //$NON-NLS-1$
	
	/**
	 * Filter for elements containing the color ref attributes.
	 */
	private ElementFilter<ProjectElement> colorFilter;

	/**
	 * Convert old element to version 18.
	 *
	 * @param element
	 *            element to convert
	 */
	private void convertElement(ProjectElement element) {
		if (isBasicStyle(element)) {
			// Feature colours are kept only when the flag is exactly "true". A blank colour value
			// adds no "bsh" children, but both old attributes are still removed.
			if (StringUtils.equals(element.getAttributeValue("bolUseFeatColor", element.getNamespace()), "true")) {
				String hexValue = element.getAttributeValue("strFeatColor", element.getNamespace());
				if (StringUtils.isNotBlank(hexValue)) {
					// The selection is copied into a list first so that adding "bsh" children does
					// not change the iteration it is taken from.
					for (ProjectElement colElem : IteratorUtils.toList(element.select(colorFilter))) {
						ProjectElement bshElem = new ProjectElement("bsh", element.getNamespace()); //$NON-NLS-1$
						bshElem.setText(hexValue);
						colElem.addChild(bshElem);
					}
				}
			}
			// Both legacy attributes are removed whether or not they were used, so a converted
			// style never keeps them.
			element.removeSelected(ElementSelectors.attributeSelector("bolUseFeatColor", element.getNamespace()));
			element.removeSelected(ElementSelectors.attributeSelector("strFeatColor", element.getNamespace()));
			// style elements are not descended into
			return;
		} else if (isJavaClassReference(element)) {
			String originalValue = element.getText();
			String convertedValue = originalValue.replace(OLD_JTS_PACKAGE, NEW_JTS_PACKAGE);
			element.setText(convertedValue);
		} else if (isEnvelope(element)) {
			// An element that already has the new name matches too; renaming it again is harmless,
			// so running this twice gives the same result.
			element.setName(NEW_JTS_ENVELOPE);
		} else if (isSymbolStore(element)) {
			// convert old symbol store to params
			String url = element.getChild(URL_PARAMETER).getText();

			ProjectElement params = new ProjectElement(TAG_PARAMETER);
			element.addChild(params);
			element.removeChild(URL_PARAMETER);

			// Stores the url as a typed entry in the format used by the previous converter step.
			VConv_Prj_V16_V17.addParamEntry(params, URL_PARAMETER, url, "string"); //$NON-NLS-1$
		} else if (isFeatureStore(element)) {
			ProjectElement from = element.getChild("crsFrom"); //$NON-NLS-1$
			ProjectElement to = element.getChild("crsTo"); //$NON-NLS-1$

			// Assumes "fmd" has both "crsFrom" and "crsTo"; a missing one throws a
			// NullPointerException. Unconvert does not reverse this mapping.
			if (StringUtils.equals(from.getText(), GK4_BAYERN)) {
				from.setText(GK4);
			} else if (StringUtils.equals(from.getText(), GK3_BW)) {
				from.setText(GK3);
			}
			if (StringUtils.equals(to.getText(), GK4_BAYERN)) {
				to.setText(GK4);
			} else if (StringUtils.equals(to.getText(), GK3_BW)) {
				to.setText(GK3);
			}
		} else if (isBlackBoard(element)) {
			ProjectElement properties = element.getChild("properties"); //$NON-NLS-1$
			if (properties != null) {
				for (ProjectElement entry : properties.getChildren("entry")) { //$NON-NLS-1$
					for (ProjectElement child : entry.getChildren()) {
						// Only the first child that matches in each entry is rewritten; the break
						// stops the scan of that entry.
						if (StringUtils.equals(child.getValue(), GK4_BAYERN)) {
							child.setText(GK4);
							break;
						} else if (StringUtils.equals(child.getValue(), GK3_BW)) {
							child.setText(GK3);
							break;
						}
					}
				}
			}
		}

		// recursive call for all children
		for (ProjectElement child : element.getChildren()) {
			convertElement(child);
		}
	}


	/**
	 * The generic names "defaultStyle" and "style" count only under "themingStyle" or "theme";
	 * elsewhere they are ordinary elements.
	 */
	static boolean isBasicStyle(ProjectElement childElement) {
		return (childElement.getName().equals("basicStyle")) //$NON-NLS-1$
				|| (childElement.getName().equals("redlineBasicStyle")) //$NON-NLS-1$
				|| (childElement.getName().equals("defaultStyle") //$NON-NLS-1$
						&& (childElement.getParent().getName().equals("themingStyle"))) //$NON-NLS-1$
				|| (childElement.getName().equals("style") //$NON-NLS-1$
						&& (childElement.getParent().getName().equals("theme"))); //$NON-NLS-1$
	}

	static boolean isBlackBoard(ProjectElement childElement) {
		return childElement.getName().equals("bb"); //$NON-NLS-1$
	}

	static boolean isEnvelope(ProjectElement childElement) {
		return childElement.getName().equals(OLD_JTS_ENVELOPE)
				|| childElement.getName().equals(NEW_JTS_ENVELOPE);
	}

	static boolean isFeatureStore(ProjectElement childElement) {
		return childElement.getName().equals("fmd"); //$NON-NLS-1$
	}

	static boolean isJavaClassReference(ProjectElement childElement) {
		return ((childElement.getName().equals("java-class")) //$NON-NLS-1$
				&& (childElement.getParent().getName().equals("geomTypes"))); //$NON-NLS-1$
	}

	static boolean isSymbolStore(ProjectElement childElement) {
		return (childElement.getName().equals("smd")); //$NON-NLS-1$
	}

	/**
	 * Reverses convertElement. Style elements are handled without descending into them, and CRS
	 * codes are left as they are.
	 */
	private void unconvertElement(ProjectElement element) {
		if (isBasicStyle(element)) {
			Layer2 layer2 = element.getNamespace();

			// Added as "false" first; it is switched to "true" later only if every colour ref had
			// the same "bsh" value.
			ProjectElement isUseFeatureColor = new ProjectElement("bolUseFeatColor", layer2);
			isUseFeatureColor.setText("false"); //$NON-NLS-1$
			element.addChild(isUseFeatureColor);

			String commonBshValue = null;
			boolean bshValuesUniform = true;

			List<ProjectElement> colorRefs = IteratorUtils.toList(element.select(colorFilter));
			for (ProjectElement colElem : colorRefs) {
				ProjectElement bshChild = colElem.getChild("bsh", element.getNamespace());
				// A colour ref without "bsh" means the per-ref colours cannot be folded back into
				// one feature colour. For example, refs with "#f00", "#f00" and none give "false".
				if (bshChild == null) {
					bshValuesUniform = false;
				} else {
					if (commonBshValue == null) {
						commonBshValue = bshChild.getTextValue();
					} else if (!commonBshValue.equals(bshChild.getTextValue())) {
						bshValuesUniform = false;
					}
					// "bsh" is removed from each ref while scanning, so the old format never keeps
					// per-ref highlight elements.
					colElem.removeChildren(bshChild.getName(), element.getNamespace());
				}
			}

			if (commonBshValue != null && bshValuesUniform) {
				isUseFeatureColor = element.getChild("bolUseFeatColor", layer2);
				isUseFeatureColor.setText("true"); //$NON-NLS-1$

				ProjectElement strFeatColor = new ProjectElement("strFeatColor", layer2);
				strFeatColor.setText(commonBshValue);
				element.addChild(strFeatColor);
			}

			// Remove "bsh" highlight elements in any case
			Iterator<ProjectElement> iterator = element.select(new NamespaceElementFilter(layer2) {
				@Override public ProjectElement filter(Object obj) {
					ProjectElement elem = super.filter(obj);
					if (elem != null && elem.getName().equals("bsh")) return elem;
					return null;
				}
			});
			while (iterator.hasNext()) {
				iterator.next();
				iterator.remove();
			}
			// style elements are not descended into
			return;
		} else if (isJavaClassReference(element)) {
			String convertedValue = element.getText();
			String originalValue = convertedValue.replace(NEW_JTS_PACKAGE, OLD_JTS_PACKAGE);
			element.setText(originalValue);
		} else if (isEnvelope(element)) {
			element.setName(OLD_JTS_ENVELOPE);
		} else if (isSymbolStore(element)) {
			// unconvert paramerts to old symbol store
			String url = ""; //$NON-NLS-1$

			ProjectElement paramsElem = element.getChild(TAG_PARAMETER);
			// Assumes "params" is present; without it this throws a NullPointerException.
			List<ProjectElement> paramEntries = paramsElem.getChildren("entry"); //$NON-NLS-1$
			for (ProjectElement entryElem : paramEntries) {
				List<ProjectElement> elemList = entryElem.getChildren();
				// Only entries with exactly two children are read, taken as key and then value.
				if (elemList.size() == 2) {
					String keyAttr = elemList.get(0).getText();
					if (URL_PARAMETER.equals(keyAttr)) {
						url = elemList.get(1).getText();
					}
				}
			}

			ProjectElement urlElem = new ProjectElement(URL_PARAMETER);
			urlElem.setText(url);

			element.removeChild(TAG_PARAMETER);
			element.addChild(urlElem);
		} else if (isFeatureStore(element)) {
			// Remove allowGraphicDrafts
			element.removeChild(FMD_ALLOW_GRAPHIC_DRAFTS);
			// CRS changes are not undone
		}

		// recursive call for all children
		for (ProjectElement child : element.getChildren()) {
			unconvertElement(child);
		}
	}

	@Override
	public void convert(ProjectDocument doc) {
		// create filter
		Layer2 layer2 = doc.getRoot().getNamespace();
		// A colour ref is an element in the root namespace, other than "colorOpaque", that has
		// red, green, blue and alpha children. Only "red" is looked up by namespace.
		this.colorFilter = new NamespaceElementFilter(layer2) {
			@Override
			public ProjectElement filter(Object obj) {
				ProjectElement colElem;
				if (super.filter(obj) == null) return null;
				colElem = (ProjectElement) obj;
				if (colElem.getName().equals("colorOpaque")) return null;
				if (colElem.getChild("red", layer2) == null) return null;
				if (colElem.getChild("green") == null) return null;
				if (colElem.getChild("blue") == null) return null;
				if (colElem.getChild("alpha") == null) return null;
				return colElem;
			}
		};

		// convert project document
		convertElement(doc.getRoot());
	}

	@Override
	public boolean needsConversion(ProjectDocument doc) {
		int version = AbstractVersionConverter.getProjectVersion(doc);
		return (version < 18);
	}

	@Override
	public int newVersionNumber() {
		return 18;
	}

	@Override
	public String oldVersionName() {
		return oldVersionNumber() + " Client 2.3.x - 2.4.x"; //$NON-NLS-1$
	}

	@Override
	public int oldVersionNumber() {
		return 17;
	}

	@Override
	public boolean supportsUnconvert() {
		return true;
	}

	@Override
	public void unconvert(ProjectDocument doc) {
		// create filter
		Layer2 layer2 = doc.getRoot().getNamespace();
		// This must be the same filter as in convert, so that unconvert finds the same colour
		// refs.
		this.colorFilter = new NamespaceElementFilter(layer2) {
			@Override
			public ProjectElement filter(Object obj) {
				ProjectElement colElem;
				if (super.filter(obj) == null) return null;
				colElem = (ProjectElement) obj;
				if (colElem.getName().equals("colorOpaque")) return null;
				if (colElem.getChild("red", layer2) == null) return null;
				if (colElem.getChild("green") == null) return null;
				if (colElem.getChild("blue") == null) return null;
				if (colElem.getChild("alpha") == null) return null;
				return colElem;
			}
		};

		// convert project document
		unconvertElement(doc.getRoot());
	}
}
