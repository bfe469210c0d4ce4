/*
 * Upgrades a project XML document in place between versions 17 and 18 and back, using one
 * recursive walker per direction that starts at the root and picks a branch by the static name
 * tests. Upgrading copies a style's feature color into a bsh child of every color element below
 * it. It moves geometry class references and envelope element names to the org.locationtech JTS
 * package, wraps a symbol store's url into a params element, and swaps two CRS codes in feature
 * stores and blackboard entries. Downgrading reverses the style, class, envelope and symbol store
 * changes and drops allowGraphicDrafts from feature stores. convert and unconvert must set
 * colorFilter before walking, because the style branch of each walker reads it.
 */
package de.garverex.riwajump.model.version;

import org.jdom2.Namespace;
import org.jdom2.Element;
import org.jdom2.Document;

import org.jdom2.filter.Filter;
import org.jdom2.filter.Filters;
import org.jdom2.filter.ElementFilter;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.IteratorUtils;
import org.apache.commons.lang3.StringUtils;

public class VConv_Prj_V17_V18 extends AbstractVersionConverter {

	private static final String FMD_ALLOW_GRAPHIC_DRAFTS = "allowGraphicDrafts";
	
	/**
	 * On upgrade, a crsFrom, crsTo or blackboard value equal to GK4_BAYERN becomes GK4, and one
	 * equal to GK3_BW becomes GK3.
	 */
	private static final String GK3 = "31467"; //$NON-NLS-1$
	private static final String GK3_BW = "99999002"; //$NON-NLS-1$
	private static final String GK4 = "31468"; //$NON-NLS-1$
	private static final String GK4_BAYERN = "99999001"; //$NON-NLS-1$
	private static final String NEW_JTS_ENVELOPE = "org.locationtech.jts.geom.Envelope"; //$NON-NLS-1$
	private static final String NEW_JTS_PACKAGE = "org.locationtech.jts."; //$NON-NLS-1$
	/**
	 * The package pair is replaced as a plain substring, so every occurrence inside a class
	 * reference text is rewritten.
	 */
	private static final String OLD_JTS_ENVELOPE = "com.vividsolutions.jts.geom.Envelope"; //$NON-NLS-1$
	private static final String OLD_JTS_PACKAGE = "com.vividsolutions.jts."; //$NON-NLS-1$
	private static final String TAG_PARAMETER = "params"; //$NON-NLS-1$
	private static final String URL_PARAMETER = "url"; //$NON-NLS-1$
	
	/**
	 * Filter for elements containing the color ref attributes.
	 */
	private Filter<Element> colorFilter;

	/**
	 * Convert old element to version 18.
	 *
	 * @param element
	 *            element to convert
	 */
	private void convertElement(Element element) {
		// Style branch: the color is copied only when bolUseFeatColor is exactly "true" and
		// strFeatColor is not blank, but both flag children are removed either way, so a style
		// with the flag false simply loses them.
		if (isBasicStyle(element)) {
			if (StringUtils.equals(element.getChildText("bolUseFeatColor", element.getNamespace()), "true")) {
				String hexValue = element.getChildText("strFeatColor", element.getNamespace());
				if (StringUtils.isNotBlank(hexValue)) {
					// The descendants are first copied into a list, so the tree is not changed
					// while the live descendant view is being iterated.
					for (Element colElem : IteratorUtils.toList(element.getDescendants(colorFilter))) {
						Element bshElem = new Element("bsh", element.getNamespace()); //$NON-NLS-1$
						bshElem.setText(hexValue);
						colElem.addContent(bshElem);
					}
				}
			}
			element.removeContent(Filters.element("bolUseFeatColor", element.getNamespace()));
			element.removeContent(Filters.element("strFeatColor", element.getNamespace()));
			// style elements are not descended into
			return;
		} else if (isJavaClassReference(element)) {
			String originalValue = element.getText();
			// For example com.vividsolutions.jts.geom.Point becomes
			// org.locationtech.jts.geom.Point; text without the old prefix is left as is.
			String convertedValue = originalValue.replace(OLD_JTS_PACKAGE, NEW_JTS_PACKAGE);
			element.setText(convertedValue);
		} else if (isEnvelope(element)) {
			// isEnvelope also matches the new name, so an element that is already converted is
			// just renamed to the same name.
			element.setName(NEW_JTS_ENVELOPE);
		} else if (isSymbolStore(element)) {
			// convert old symbol store to params
			String url = element.getChild(URL_PARAMETER).getText();

			Element params = new Element(TAG_PARAMETER);
			element.addContent(params);
			element.removeChild(URL_PARAMETER);

			// unconvertElement later reads the url back from an entry under params whose first of
			// exactly two children has the text url.
			VConv_Prj_V16_V17.addParamEntry(params, URL_PARAMETER, url, "string"); //$NON-NLS-1$
		} else if (isFeatureStore(element)) {
			Element from = element.getChild("crsFrom"); //$NON-NLS-1$
			Element to = element.getChild("crsTo"); //$NON-NLS-1$

			// Only the two listed codes are remapped; any other crsFrom or crsTo value stays
			// unchanged.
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
			Element properties = element.getChild("properties"); //$NON-NLS-1$
			if (properties != null) {
				// Within each entry only the first child whose full text value equals one of the
				// two codes is rewritten; the break stops there, so later children of the same
				// entry keep their values.
				for (Element entry : properties.getChildren("entry")) { //$NON-NLS-1$
					for (Element child : entry.getChildren()) {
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
		for (Element child : element.getChildren()) {
			convertElement(child);
		}
	}


	/**
	 * True for basicStyle and redlineBasicStyle anywhere, for defaultStyle only under
	 * themingStyle, and for style only under theme; the parent is looked at only for the last two
	 * names.
	 */
	static boolean isBasicStyle(Element childElement) {
		return (childElement.getName().equals("basicStyle")) //$NON-NLS-1$
				|| (childElement.getName().equals("redlineBasicStyle")) //$NON-NLS-1$
				|| (childElement.getName().equals("defaultStyle") //$NON-NLS-1$
						&& (childElement.getParentElement().getName().equals("themingStyle"))) //$NON-NLS-1$
				|| (childElement.getName().equals("style") //$NON-NLS-1$
						&& (childElement.getParentElement().getName().equals("theme"))); //$NON-NLS-1$
	}

	static boolean isBlackBoard(Element childElement) {
		return childElement.getName().equals("bb"); //$NON-NLS-1$
	}

	static boolean isEnvelope(Element childElement) {
		return childElement.getName().equals(OLD_JTS_ENVELOPE)
				|| childElement.getName().equals(NEW_JTS_ENVELOPE);
	}

	static boolean isFeatureStore(Element childElement) {
		return childElement.getName().equals("fmd"); //$NON-NLS-1$
	}

	/**
	 * Only java-class elements directly under geomTypes count, so other java-class texts are left
	 * unchanged.
	 */
	static boolean isJavaClassReference(Element childElement) {
		return ((childElement.getName().equals("java-class")) //$NON-NLS-1$
				&& (childElement.getParentElement().getName().equals("geomTypes"))); //$NON-NLS-1$
	}

	static boolean isSymbolStore(Element childElement) {
		return (childElement.getName().equals("smd")); //$NON-NLS-1$
	}

	private void unconvertElement(Element element) {
		if (isBasicStyle(element)) {
			Namespace layer2 = element.getNamespace();

			// The flag starts as false and is switched to true further down only when every color
			// element carried the same bsh value.
			Element isUseFeatureColor = new Element("bolUseFeatColor", layer2);
			isUseFeatureColor.setText("false"); //$NON-NLS-1$
			element.addContent(isUseFeatureColor);

			String commonBshValue = null;
			boolean bshValuesUniform = true;

			// Example: three color elements each with bsh #ff0000 give commonBshValue #ff0000 with
			// uniform true, so the flag becomes true and strFeatColor #ff0000 is added. If one
			// lacks bsh or holds #00ff00, uniform turns false and no strFeatColor is written. With
			// no color elements, commonBshValue stays null and the flag stays false.
			List<Element> colorRefs = IteratorUtils.toList(element.getDescendants(colorFilter));
			for (Element colElem : colorRefs) {
				Element bshChild = colElem.getChild("bsh", element.getNamespace());
				if (bshChild == null) {
					bshValuesUniform = false;
				} else {
					if (commonBshValue == null) {
						commonBshValue = bshChild.getText();
					} else if (!commonBshValue.equals(bshChild.getText())) {
						bshValuesUniform = false;
					}
					colElem.removeChildren(bshChild.getName(), element.getNamespace());
				}
			}

			if (commonBshValue != null && bshValuesUniform) {
				isUseFeatureColor = element.getChild("bolUseFeatColor", layer2);
				isUseFeatureColor.setText("true"); //$NON-NLS-1$

				Element strFeatColor = new Element("strFeatColor", layer2);
				strFeatColor.setText(commonBshValue);
				element.addContent(strFeatColor);
			}

			// Remove "bsh" highlight elements in any case
			Iterator<Element> iterator = element.getDescendants(new ElementFilter(layer2) {
				@Override public Element filter(Object obj) {
					Element elem = super.filter(obj);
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

			Element paramsElem = element.getChild(TAG_PARAMETER);
			List<Element> paramEntries = paramsElem.getChildren("entry"); //$NON-NLS-1$
			for (Element entryElem : paramEntries) {
				List<Element> elemList = entryElem.getChildren();
				if (elemList.size() == 2) {
					String keyAttr = elemList.get(0).getText();
					// If several entries have the key url, the last one wins; if none does, the
					// url element is written with empty text.
					if (URL_PARAMETER.equals(keyAttr)) {
						url = elemList.get(1).getText();
					}
				}
			}

			Element urlElem = new Element(URL_PARAMETER);
			urlElem.setText(url);

			element.removeChild(TAG_PARAMETER);
			element.addContent(urlElem);
		} else if (isFeatureStore(element)) {
			// Remove allowGraphicDrafts
			element.removeChild(FMD_ALLOW_GRAPHIC_DRAFTS);
			// CRS changes are not undone
		}

		// recursive call for all children
		for (Element child : element.getChildren()) {
			unconvertElement(child);
		}
	}

	@Override
	public void convert(Document doc) {
		// create filter
		Namespace layer2 = doc.getRootElement().getNamespace();
		// Keeps elements in the root namespace that are not named colorOpaque and have red, green,
		// blue and alpha children; both style branches find color elements through it.
		this.colorFilter = new ElementFilter(layer2) {
			@Override
			public Element filter(Object obj) {
				Element colElem;
				if (super.filter(obj) == null) return null;
				colElem = (Element) obj;
				if (colElem.getName().equals("colorOpaque")) return null;
				if (colElem.getChild("red", layer2) == null) return null;
				if (colElem.getChild("green") == null) return null;
				if (colElem.getChild("blue") == null) return null;
				if (colElem.getChild("alpha") == null) return null;
				return colElem;
			}
		};

		// convert project document
		convertElement(doc.getRootElement());
	}

	@Override
	public boolean needsConversion(Document doc) {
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
	public void unconvert(Document doc) {
		// create filter
		Namespace layer2 = doc.getRootElement().getNamespace();
		// The same filter is rebuilt here because unconvertElement reads the field as well.
		this.colorFilter = new ElementFilter(layer2) {
			@Override
			public Element filter(Object obj) {
				Element colElem;
				if (super.filter(obj) == null) return null;
				colElem = (Element) obj;
				if (colElem.getName().equals("colorOpaque")) return null;
				if (colElem.getChild("red", layer2) == null) return null;
				if (colElem.getChild("green") == null) return null;
				if (colElem.getChild("blue") == null) return null;
				if (colElem.getChild("alpha") == null) return null;
				return colElem;
			}
		};

		// convert project document
		unconvertElement(doc.getRootElement());
	}
}
