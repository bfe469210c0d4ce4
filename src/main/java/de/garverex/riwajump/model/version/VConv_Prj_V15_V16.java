/*
 * Converts a project XML tree (JDOM) between format 15 and 16 in both directions by walking every
 * element depth-first. convertElement and unconvertElement each check the current node by name,
 * rewrite it in place, and then recurse into its children. They share two fields: inSearches marks
 * the walk as being inside a searchcol subtree, and lst2Remove collects elements that unconvert
 * deletes only after the walk has finished. convert and unconvert reset both fields before
 * starting, so one instance can be reused.
 */
package de.garverex.riwajump.model.version;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Content;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public class VConv_Prj_V15_V16 extends AbstractVersionConverter {

	/**
	 * Plain boolean, not a depth counter: it is set when a searchcol is entered and cleared once
	 * that searchcol's children are done.
	 */
	private boolean		inSearches								= false;
	/**
	 * Filled only by unconvertElement and emptied at the start of each unconvert.
	 */
	private List<Element>	lst2Remove					= new ArrayList<Element>();

	private void convertElement(Element node) {
		// Refactoring der Linienattribute des BasicStyle
		if (isBasicStyle(node)) {
			// These decoration attributes have no place in the new line structure, so they are
			// dropped whatever the value of renderingLine.
			node.removeChildren("syncLineColor", node.getNamespace());
			node.removeChildren("renderingLineDec");
			node.removeChildren("renderingLineDecPattern");
			node.removeChildren("lineDecColor");
			node.removeChildren("lineDecPattern");

			// ObjectUtils.toString turns a missing renderingLine (null text) into "", so only an
			// explicit "true" builds a lineBase. Otherwise the line data is simply deleted further
			// down.
			if (ObjectUtils.toString(node.getChildText("renderingLine")).equals("true")) {
				Element lineBase = new Element("lineBase");

				Element lineDataValue;
				lineDataValue = node.getChild("lineColor");
				if (lineDataValue != null) {
					// A JDOM element can have only one parent, so it must be detached from the
					// style before it is added to lineBase.
					node.removeContent(lineDataValue);
					lineBase.addContent(lineDataValue);
				}
				lineDataValue = node.getChild("lineWidth");
				if (lineDataValue != null) {
					node.removeContent(lineDataValue);
					lineBase.addContent(lineDataValue);
				}
				lineDataValue = node.getChild("renderingLinePattern");
				// Defaults to "false", so if renderingLinePattern is missing, linePattern is not
				// moved and is later deleted.
				String bRenderingLinePattern = "false";
				if (lineDataValue != null) {
					bRenderingLinePattern = lineDataValue.getText();
					node.removeContent(lineDataValue);
					lineBase.addContent(lineDataValue);
				}

				if (bRenderingLinePattern.equals("true")) {
					lineDataValue = node.getChild("linePattern");
					if (lineDataValue != null) {
						node.removeContent(lineDataValue);
						lineBase.addContent(lineDataValue);
					}
				}

				lineDataValue = node.getChild("lengthUnit");
				// A new element copies the text, defaulting to "1". The original lengthUnit child
				// stays on the style.
				String sLengthUnit = (lineDataValue != null) ? lineDataValue.getText() : "1";
				lineDataValue = new Element("lengthUnit");
				lineDataValue.setText(sLengthUnit);
				lineBase.addContent(lineDataValue);

				Element alphaNode = node.getChild("intAlpha");
				String bUseAlphaLine = ObjectUtils.toString(node.getChildText("bolUseAlphaLine"));
				// The alpha value is used only when intAlpha exists and bolUseAlphaLine is "true".
				// For example, if bolUseAlphaLine is missing it becomes "", and the line gets 255.
				String sAlphaValue = (alphaNode != null && bUseAlphaLine.equals("true")) ? alphaNode.getText() : "255";
				lineDataValue = new Element("intAlpha");
				lineDataValue.setText(sAlphaValue);
				lineBase.addContent(lineDataValue);

				lineDataValue = new Element("enabled");
				lineDataValue.setText("true");
				lineBase.addContent(lineDataValue);

				node.addContent(lineBase);
			}

			// When renderingLine was true, the moved children are already gone, so this removes
			// only the flag and an unused linePattern. When it was false, all old line data is
			// removed here.
			node.removeChildren("renderingLine");
			node.removeChildren("renderingLinePattern");
			node.removeChildren("lineColor");
			node.removeChildren("linePattern");
			node.removeChildren("lineWidth");
		}

		// Einsetzen eines Ausdrucks statt der bisherigen direkten Vergleiche
		if (node.getName().equals("searchcol")) {
			// Set before the child loop so that the rsearch, subsearch and listinput elements
			// below it are rewritten. It is cleared again after the loop.
			inSearches = true;
		}

		if (inSearches) {
			if (node.getName().equals("rsearch") || node.getName().equals("subsearch") || node.getName().equals("listinput")) {
				Element element = node.getChild("value");
				if (element != null) {
					String sTemp = element.getText();
					// Trimming is used only for the test. A value that is not already wrapped is
					// wrapped untrimmed, e.g. abc becomes str("abc") and an empty value becomes
					// str("").
					if (sTemp.trim().equals("_PrimaryKey")) {
						element.setText("fid()");
					}
					else if (!sTemp.trim().startsWith("str(\"")) {
						element.setText(String.format("str(\"%s\")", ObjectUtils.toString(sTemp)));
					}
				}
			}

			if (node.getName().equals("bshSearchTable")) {
				String java = node.getText();
				if (!java.trim().isEmpty()) {
					// Script text is rewritten in sequence: the package names first, then class
					// names, then the call forms. Empty or whitespace-only scripts are left alone.
					java = java.replaceAll("de\\.(?:riwagis|garverex)\\.geotools\\.search\\.model", "de.garverex.riwajump.model.search");
					java = java.replaceAll("ListInput", "ListInputModel");
					java = java.replaceAll("FieldInput", "FieldInputModel");
					java = java.replaceAll("getInputField\\(", "getInput().get(");
					java = java.replaceAll("setTmpFilter\\(", "createAndGetIntelligence(null).setTmpFilter(");
					node.setText(java);
				}
			}
		}

		if (node.getName().equals("redlineLayer")) {
			// Im Layerable "RedlineLayer" muss noch die numerisch höhere intRenderPrio
			// gesetzt werden
			Element e = new Element("redlineDMDCol");
			// Adds a data-source list holding one dmd named redline, with datname redline and
			// empty params.
			node.addContent(e);
			Element l = new Element("dmdlist");
			e.addContent(l);
			Element dmd = new Element("dmd");
			l.addContent(dmd);
			Element ele = new Element("name");
			ele.setText("redline");
			dmd.addContent(ele);
			ele = new Element("datname");
			ele.setText("redline");
			dmd.addContent(ele);
			dmd.addContent(new Element("params"));

			// Expects intRenderPrio and editable children to exist. getChild returns null
			// otherwise and setText would throw.
			node.getChild("intRenderPrio").setText("2000000000");
			node.getChild("editable").setText("true");
		}

		if (node.getName().equals("wmsStyle")) {
			// Wir fügen zwei neue Attribute an die bestehenden WMS-Layer
			// Zeichenketten für die regulären Ausdrucke und den Zeichensatz ein
			node.addContent(new Element("strFeatureInfoRegExp"));
			node.addContent(new Element("strDefaultFeatureInfoCharset"));
		}

		if (node.getName().equals("cat") || node.getName().equals("rootcat")) {
			// Wir fügen eine leere Beschreibung in die Kataloge ein
			node.addContent(new Element("description"));
		}

		if (node.getName().equals("CadStyle")) {
			// Das Flag useUpperCaseCols entfällt
			node.removeChildren("useUpperCaseCols");
		}

		// Parameter Exportable wird bei allen Layerables gefordert
		if (node.getName().equals("layer") || node.getName().equals("CadLayer") || node.getName().equals("rasterLayer")
			|| node.getName().equals("wmsLayer") || node.getName().equals("DimLayer") || node.getName().equals("redlineLayer")) {
			// Appended without checking whether one exists. redlineLayer also reaches this branch
			// after its own block above.
			Element exportable = new Element("exportable");
			exportable.setText("true");
			node.addContent(exportable);
		}

		// The rewrites run before the recursion, so elements added above, such as lineBase or
		// description, are also visited. They match no rule.
		for (Element child : node.getChildren()) {
			convertElement(child);
		}

		if (node.getName().equals("searchcol")) {
			inSearches = false;
		}
	}

	private boolean isBasicStyle(final Element node) {
		// defaultStyle and style count as basic styles only under themingStyle or theme
		// respectively. This assumes the node has a parent element.
		return node.getName().equals("basicStyle") ||
			   node.getName().equals("redlineBasicStyle") ||
			   (node.getName().equals("defaultStyle") && node.getParentElement().getName().equals("themingStyle")) ||
			   (node.getName().equals("style") && node.getParentElement().getName().equals("theme"));
	}

	/**
	 * Resets per-document state before convert. unconvert repeats the same two steps inline.
	 */
	private void reinitVariables() {
		lst2Remove.clear();
		inSearches = false;
	}

	private void unconvertElement(Element node) {
		// bolAreaShiftInOri und Verwandte werden zum Entfernen vorgemerkt

		if (node.getName().equals("bolAreaShiftInOri") || node.getName().equals("bolPtShiftInOri") || node.getName().equals("bolTransInOri")) {
			// Removing the node now would change the parent's child list while the parent is
			// looping over it, so removal waits until the walk ends. The return also skips this
			// node's children.
			lst2Remove.add(node);
			return;
		}

		if (isBasicStyle(node)) {
			// is es ein element aus lineBase? (lineBase, lineForeground or
			// lineBackground)
			Element lineBase = null;
			// The first container found wins, checked in the order lineBase, lineForeground,
			// lineBackground. All three are deleted afterwards, so data in the others is lost.
			if (node.getChild("lineBase") != null) {
				lineBase = node.getChild("lineBase");
			}
			else if (node.getChild("lineForeground") != null) {
				lineBase = node.getChild("lineForeground");
			}
			else if (node.getChild("lineBackground") != null) {
				lineBase = node.getChild("lineBackground");
			}

			Element data;

			// neues element 'renderingLine' einsetzen
			data = new Element("renderingLine");
			// Added before the line data is moved back. Its text is "true" only if a container was
			// found.
			node.addContent(data);
			if (lineBase != null) {
				// rendering line wird auf true gesetzt
				data.setText("true");
				// Only lineColor, lineWidth, renderingLinePattern and a linePattern enabled by it
				// return to the style. lengthUnit, intAlpha and enabled go away with the
				// container.
				data = lineBase.getChild("lineColor");
				if (data != null) {
					lineBase.removeContent(data);
					node.addContent(data);
				}
				data = lineBase.getChild("lineWidth");
				if (data != null) {
					lineBase.removeContent(data);
					node.addContent(data);
				}
				data = lineBase.getChild("renderingLinePattern");
				String bRenderingLinePattern = "false";
				if (data != null) {
					bRenderingLinePattern = data.getText();
					lineBase.removeContent(data);
					node.addContent(data);
				}
				if (bRenderingLinePattern.equals("true")) {
					data = lineBase.getChild("linePattern");
					if (data != null) {
						lineBase.removeContent(data);
						node.addContent(data);
					}
				}
			}
			else {
				// rendering line wird auf false gesetzt
				data.setText("false");
			}

			// lineBase Zeug entfernen
			node.removeChildren("lineBase");
			// Removes the remaining line containers, including any that were not chosen above.
			node.removeChildren("lineForeground");
			node.removeChildren("lineBackground");
		}

		// Zurücksetzen der Ausdrücke auf die bisherigen direkten Vergleiche
		if (node.getName().equals("searchcol")) {
			inSearches = true;
		}

		if (inSearches) {
			if (node.getName().equals("rsearch") || node.getName().equals("subsearch") || node.getName().equals("listinput")) {
				Element element = node.getChild("value");
				if (element != null) {
					// fid() becomes _PrimaryKey. A single str("...") with no '+' is unwrapped by
					// deleting the first str(" and the first "), e.g. str("abc") becomes abc. A
					// joined expression such as str("a")+str("b") is left unchanged.
					String sTemp = ObjectUtils.toString(element.getText()).trim();
					if (sTemp.equals("fid()")) {
						element.setText("_PrimaryKey");
					}
					else {
						if (sTemp.startsWith("str(\"") && sTemp.endsWith("\")") && sTemp.indexOf("+") == -1) {
							sTemp = sTemp.replaceFirst("str\\(\\\"", "");
							sTemp = sTemp.replaceFirst("\\\"\\)", "");
							element.setText(sTemp);
						}
					}
				}
			}

			if (node.getName().equals("bshSearchTable")) {
				// Only scripts directly under rsearch are reverted. The package is mapped to
				// de.garverex.geotools.search.model.
				if (node.getParentElement().getName().equals("rsearch")) {
					String java = node.getText();
					if (!java.trim().isEmpty()) {
						java = java.replaceAll("de\\.garverex\\.riwajump\\.model\\.search", "de.garverex.geotools.search.model");
						java = java.replaceAll("ListInputModel", "ListInput");
						java = java.replaceAll("FieldInputModel", "FieldInput");
						java = java.replaceAll("getInput\\(\\)\\.get\\(", "getInputField(");
						java = java.replaceAll("createAndGetIntelligence\\(null\\)\\.setTmpFilter\\(", "setTmpFilter(");
						node.setText(java);
					}
				}
			}
		}

		if (node.getName().equals("redlineLayer")) {
			// Im Layerable 'RedlineLayer' das Anzeigeattribut 'editable' wird auf true gesetzt
			node.removeChildren("redlineDMDCol");

			// Expects an editable child. Without one, getChild returns null and this line throws.
			node.getChild("editable").setText("true");
		}

		if (node.getName().equals("wmsStyle")) {
			// Wir entfernen die alten reg. Ausdrucke und Zeichensätze
			node.removeChildren("strFeatureInfoRegExp");
			node.removeChildren("strDefaultFeatureInfoCharset");
		}

		if (node.getName().equals("cat") || node.getName().equals("rootcat")) {
			// Das Element Beschreibung wird entfernt
			node.removeChildren("description");
		}

		if (node.getName().equals("CadStyle")) {
			// Das Flag wird aus der Groß-/Kleinschreibweise des Tabellennamens abgeleitet

			String sDtName = node.getParentElement().getParentElement().getParentElement().getParentElement().getChild("fmd").getChild("dtname").getText();

			Element useUpperCaseCols = new Element("useUpperCaseCols");
			// The value is true when upper-casing changes nothing, e.g. ROADS or T1 give true and
			// Roads gives false.
			if (sDtName.equals(sDtName.toUpperCase())) {
				useUpperCaseCols.setText("true");
			}
			else {
				useUpperCaseCols.setText("false");
			}
			node.addContent(useUpperCaseCols);
		}

		// Parameter Exportable wird entfernt
		if (node.getName().equals("layer") || node.getName().equals("CadLayer") || node.getName().equals("rasterLayer")
			|| node.getName().equals("wmsLayer") || node.getName().equals("DimLayer") || node.getName().equals("redlineLayer")) {
			node.removeChildren("exportable");
		}

		// Because marked nodes return early, their subtrees are never visited.
		for (Element child : node.getChildren()) {
			unconvertElement(child);
		}

		if (node.getName().equals("searchcol")) {
			inSearches = false;
		}
	}

	@Override
	public void convert(Document document) {
		reinitVariables();
		convertElement(document.getRootElement());
	}

	@Override
	public boolean needsConversion(Document document) {
		// Any version below 16 qualifies, so older projects also pass through this step.
		return getProjectVersion(document) < 16;
	}

	@Override
	public int newVersionNumber() {
		return 16;
	}

	@Override
	public String oldVersionName() {
		// Produces a label such as "15 FachApps Export".
		return oldVersionNumber() + " FachApps Export";
	}

	@Override
	public int oldVersionNumber() {
		return 15;
	}

	@Override
	public boolean supportsUnconvert() {
		return true;
	}

	@Override
	public void unconvert(Document document) {
		lst2Remove.clear();
		inSearches = false;
		unconvertElement(document.getRootElement());
		// Runs after the walk, so no child list is being iterated any more.
		for (Content node : lst2Remove) {
			node.getParent().removeContent(node);
		}
	}
}
