package de.garverex.riwajump.model.version;

import xml.ProjectDocument;
import xml.ProjectElement;
import xml.XmlNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Converts project documents between version 15 and 16 in both directions. The instance keeps walk
 * state in fields, so one instance must not convert two documents at the same time.
 */
public class VConv_Prj_V15_V16 extends AbstractVersionConverter {

	/**
	 * True only while the recursive walk is inside a "searchcol" subtree. It is set before the
	 * children are visited and reset after them, so nested searches are never rewritten outside a
	 * search collection.
	 */
	private boolean		inSearches								= false;
	/**
	 * Collects nodes to drop during unconvert. They are removed only after the walk, so no child
	 * list is changed while the walk is iterating over it.
	 */
	private List<ProjectElement>	lst2Remove					= new ArrayList<ProjectElement>();

	private void convertElement(ProjectElement node) {
		// Refactoring der Linienattribute des BasicStyle
		if (isBasicStyle(node)) {
			// This runs before the old line children are moved or removed below.
			node.setOrAddText("syncLineColor", node.getValue());
			node.removeChildren("renderingLineDec");
			node.removeChildren("renderingLineDecPattern");
			node.removeChildren("lineDecColor");
			node.removeChildren("lineDecPattern");

			// Only styles that drew a line get a "lineBase". Otherwise the old line attributes are
			// simply dropped by the removals after this block.
			if (ObjectUtils.toString(node.getChildText("renderingLine")).equals("true")) {
				ProjectElement lineBase = new ProjectElement("lineBase");

				ProjectElement lineDataValue;
				lineDataValue = node.getChild("lineColor");
				if (lineDataValue != null) {
					node.removeChild(lineDataValue);
					lineBase.addChild(lineDataValue);
				}
				lineDataValue = node.getChild("lineWidth");
				if (lineDataValue != null) {
					node.removeChild(lineDataValue);
					lineBase.addChild(lineDataValue);
				}
				lineDataValue = node.getChild("renderingLinePattern");
				String bRenderingLinePattern = "false";
				if (lineDataValue != null) {
					bRenderingLinePattern = lineDataValue.getText();
					node.removeChild(lineDataValue);
					lineBase.addChild(lineDataValue);
				}

				// The pattern is carried over only when the pattern flag was "true". A missing
				// flag counts as "false", so a stray "linePattern" is then deleted below.
				if (bRenderingLinePattern.equals("true")) {
					lineDataValue = node.getChild("linePattern");
					if (lineDataValue != null) {
						node.removeChild(lineDataValue);
						lineBase.addChild(lineDataValue);
					}
				}

				// "lengthUnit" is copied as text into a new element and the original stays on the
				// style. A missing unit defaults to "1".
				lineDataValue = node.getChild("lengthUnit");
				String sLengthUnit = (lineDataValue != null) ? lineDataValue.getText() : "1";
				lineDataValue = new ProjectElement("lengthUnit");
				lineDataValue.setText(sLengthUnit);
				lineBase.addChild(lineDataValue);

				ProjectElement alphaNode = node.getChild("intAlpha");
				String bUseAlphaLine = ObjectUtils.toString(node.getChildRaw("bolUseAlphaLine"));
				// Transparency is kept only if "bolUseAlphaLine" is "true" and "intAlpha" exists.
				// Otherwise the line is written fully opaque as 255.
				String sAlphaValue = (alphaNode != null && bUseAlphaLine.equals("true")) ? alphaNode.getText() : "255";
				lineDataValue = new ProjectElement("intAlpha");
				lineDataValue.setText(sAlphaValue);
				lineBase.addChild(lineDataValue);

				lineDataValue = new ProjectElement("enabled");
				lineDataValue.setText("true");
				lineBase.addChild(lineDataValue);

				node.addChild(lineBase);
			}

			// These removals also clear any leftovers that were not moved, for example a
			// "linePattern" whose flag was false.
			node.removeChildren("renderingLine");
			node.removeChildren("renderingLinePattern");
			node.removeChildren("lineColor");
			node.removeChildren("linePattern");
			node.removeChildren("lineWidth");
		}

		// Einsetzen eines Ausdrucks statt der bisherigen direkten Vergleiche
		if (node.getName().equals("searchcol")) {
			inSearches = true;
		}

		if (inSearches) {
			if (node.getName().equals("rsearch") || node.getName().equals("subsearch") || node.getName().equals("listinput")) {
				ProjectElement element = node.getChild("value");
				if (element != null) {
					String sTemp = element.getText();
					// "_PrimaryKey" becomes the expression "fid()". Any other value is wrapped as
					// a string literal, for example abc becomes str("abc"). Values already wrapped
					// are left alone, so running this twice does not wrap them twice.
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
					// These are plain text rewrites of embedded script source, applied in order.
					// "ListInput" is replaced before "FieldInput", and neither pattern overlaps
					// the other's result.
					java = java.replaceAll("de\\.riwagis\\.geotools\\.search\\.model", "de.garverex.riwajump.model.search");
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
			ProjectElement e = new ProjectElement("redlineDMDCol");
			node.addChild(e);
			ProjectElement l = new ProjectElement("dmdlist");
			e.addChild(l);
			ProjectElement dmd = new ProjectElement("dmd");
			l.addChild(dmd);
			ProjectElement ele = new ProjectElement("name");
			ele.setText("redline");
			dmd.addChild(ele);
			ele = new ProjectElement("datname");
			ele.setText("redline");
			dmd.addChild(ele);
			dmd.addChild(new ProjectElement("params"));

			// This assumes the redline layer already has "intRenderPrio" and "editable" children.
			// A missing one throws a NullPointerException.
			node.getChild("intRenderPrio").setText("2000000000");
			node.getChild("editable").setText("true");
		}

		if (node.getName().equals("wmsStyle")) {
			// Wir fügen zwei neue Attribute an die bestehenden WMS-Layer
			// Zeichenketten für die regulären Ausdrucke und den Zeichensatz ein
			node.addChild(new ProjectElement("strFeatureInfoRegExp"));
			node.addChild(new ProjectElement("strDefaultFeatureInfoCharset"));
		}

		if (node.getName().equals("cat") || node.getName().equals("rootcat")) {
			// Wir fügen eine leere Beschreibung in die Kataloge ein
			node.addChild(new ProjectElement("description"));
		}

		if (node.getName().equals("CadStyle")) {
			// Das Flag useUpperCaseCols entfällt
			node.removeChildren("useUpperCaseCols");
		}

		// Parameter Exportable wird bei allen Layerables gefordert
		if (node.getName().equals("layer") || node.getName().equals("CadLayer") || node.getName().equals("rasterLayer")
			|| node.getName().equals("wmsLayer") || node.getName().equals("DimLayer") || node.getName().equals("redlineLayer")) {
			ProjectElement exportable = new ProjectElement("exportable");
			exportable.setText("true");
			node.addChild(exportable);
		}

		// Children are visited after the node's own changes, so elements added above are visited
		// too.
		for (ProjectElement child : node.getChildren()) {
			convertElement(child);
		}

		// Leaving the "searchcol" subtree turns search rewriting off again. Nested "searchcol"
		// elements are not counted, so the inner one ends it early.
		if (node.getName().equals("searchcol")) {
			inSearches = false;
		}
	}

	/**
	 * "defaultStyle" and "style" count as basic styles only under "themingStyle" or "theme". The
	 * parent is read, so this must not be called on the root with those names.
	 */
	private boolean isBasicStyle(final ProjectElement node) {
		return node.getName().equals("basicStyle") ||
			   node.getName().equals("redlineBasicStyle") ||
			   (node.getName().equals("defaultStyle") && node.getParent().getName().equals("themingStyle")) ||
			   (node.getName().equals("style") && node.getParent().getName().equals("theme"));
	}

	private void reinitVariables() {
		lst2Remove.clear();
		inSearches = false;
	}

	private void unconvertElement(ProjectElement node) {
		// bolAreaShiftInOri und Verwandte werden zum Entfernen vorgemerkt

		if (node.getName().equals("bolAreaShiftInOri") || node.getName().equals("bolPtShiftInOri") || node.getName().equals("bolTransInOri")) {
			// Only marked here, and the children of the marked node are not visited. Removal
			// happens in unconvert after the walk.
			lst2Remove.add(node);
			return;
		}

		if (isBasicStyle(node)) {
			// is es ein element aus lineBase? (lineBase, lineForeground or
			// lineBackground)
			ProjectElement lineBase = null;
			// Takes the first one present in the order lineBase, lineForeground, lineBackground.
			// The data of the others is lost when all three are removed below.
			if (node.getChild("lineBase") != null) {
				lineBase = node.getChild("lineBase");
			}
			else if (node.getChild("lineForeground") != null) {
				lineBase = node.getChild("lineForeground");
			}
			else if (node.getChild("lineBackground") != null) {
				lineBase = node.getChild("lineBackground");
			}

			ProjectElement data;

			// neues element 'renderingLine' einsetzen
			data = new ProjectElement("renderingLine");
			node.addChild(data);
			if (lineBase != null) {
				// rendering line wird auf true gesetzt
				data.setText("true");
				data = lineBase.getChild("lineColor");
				if (data != null) {
					lineBase.removeChild(data);
					node.addChild(data);
				}
				data = lineBase.getChild("lineWidth");
				if (data != null) {
					lineBase.removeChild(data);
					node.addChild(data);
				}
				data = lineBase.getChild("renderingLinePattern");
				String bRenderingLinePattern = "false";
				if (data != null) {
					bRenderingLinePattern = data.getText();
					lineBase.removeChild(data);
					node.addChild(data);
				}
				if (bRenderingLinePattern.equals("true")) {
					data = lineBase.getChild("linePattern");
					if (data != null) {
						lineBase.removeChild(data);
						node.addChild(data);
					}
				}
			}
			else {
				// rendering line wird auf false gesetzt
				data.setText("false");
			}

			// lineBase Zeug entfernen
			node.removeChildren("lineBase");
			node.removeChildren("lineForeground");
			node.removeChildren("lineBackground");
		}

		// Zurücksetzen der Ausdrücke auf die bisherigen direkten Vergleiche
		if (node.getName().equals("searchcol")) {
			inSearches = true;
		}

		if (inSearches) {
			if (node.getName().equals("rsearch") || node.getName().equals("subsearch") || node.getName().equals("listinput")) {
				ProjectElement element = node.getChild("value");
				if (element != null) {
					String sTemp = ObjectUtils.toString(element.getText()).trim();
					if (sTemp.equals("fid()")) {
						element.setText("_PrimaryKey");
					}
					else {
						// A value is unwrapped only if it is a single literal: it starts with
						// str(", ends with "), and contains no '+'. Concatenated expressions stay
						// as they are.
						if (sTemp.startsWith("str(\"") && sTemp.endsWith("\")") && sTemp.indexOf("+") == -1) {
							sTemp = sTemp.replaceFirst("str\\(\\\"", "");
							sTemp = sTemp.replaceFirst("\\\"\\)", "");
							element.setText(sTemp);
						}
					}
				}
			}

			if (node.getName().equals("bshSearchTable")) {
				// Unlike convert, only scripts directly under "rsearch" are rewritten back.
				if (node.getParent().getName().equals("rsearch")) {
					String java = node.getText();
					if (!java.trim().isEmpty()) {
						java = java.replaceAll("de\\.riwagis\\.riwajump\\.model\\.search", "de.garverex.geotools.search.model");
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

			String sDtName = node.getParent().getParent().getParent().getParent().getChild("fmd").getChild("dtname").getText();

			ProjectElement useUpperCaseCols = new ProjectElement("useUpperCaseCols");
			if (sDtName.equals(sDtName.toUpperCase())) {
				useUpperCaseCols.setText("true");
			}
			else {
				useUpperCaseCols.setText("false");
			}
			node.addChild(useUpperCaseCols);
		}

		// Parameter Exportable wird entfernt
		if (node.getName().equals("layer") || node.getName().equals("CadLayer") || node.getName().equals("rasterLayer")
			|| node.getName().equals("wmsLayer") || node.getName().equals("DimLayer") || node.getName().equals("redlineLayer")) {
			node.removeChildren("exportable");
		}

		for (ProjectElement child : node.getChildren()) {
			unconvertElement(child);
		}

		if (node.getName().equals("searchcol")) {
			inSearches = false;
		}
	}

	@Override
	public void convert(ProjectDocument document) {
		// Resets the walk state so one instance can be reused for several documents.
		reinitVariables();
		convertElement(document.getRoot());
	}

	@Override
	public boolean needsConversion(ProjectDocument document) {
		return getProjectVersion(document) < 16;
	}

	@Override
	public int newVersionNumber() {
		return 16;
	}

	@Override
	public String oldVersionName() {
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
	public void unconvert(ProjectDocument document) {
		lst2Remove.clear();
		inSearches = false;
		unconvertElement(document.getRoot());
		// Deferred removal of the nodes marked during the walk.
		for (XmlNode node : lst2Remove) {
			node.getParent().removeChild(node);
		}
	}
}
