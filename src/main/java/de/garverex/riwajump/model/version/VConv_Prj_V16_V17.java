/*
 * Converts a project XML tree (JDOM) between format 16 and 17 in both directions with two
 * recursive walks that keep no state between calls. In the forward direction, VelviDex, MySQL and
 * Oracle data sources (dmd) are rewritten and the walk returns without visiting their children.
 * Themes, layers, label layers and WMS styles get new child elements. The reverse direction maps
 * RiwaDataTable sources back to MySQL or Oracle by their dbtype, turns label layers back into
 * layers and strips the newer elements. addParamEntry builds the key/value entry elements that
 * both directions use.
 */
package de.garverex.riwajump.model.version;

import org.jdom2.Document;
import org.jdom2.Element;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class VConv_Prj_V16_V17 extends AbstractVersionConverter {

	/**
	 * Appends <entry><string>key</string><type>value</type></entry> to params. A null value gives
	 * a <null/> element instead. A blank value also gives <null/> when the type is int or boolean:
	 * ("port", "", "int") yields a null entry, but ("host", "", "string") yields an empty string
	 * element.
	 */
	public static void addParamEntry(Element params, String sKey, String sValue, String sType) {
		Element entryElement = new Element("entry");
		// The entry is attached before the value is chosen, so every path, including the early
		// return, leaves a complete two-child entry.
		params.addContent(entryElement);
		Element stringElement = new Element("string");
		stringElement.setText(sKey);
		entryElement.addContent(stringElement);

		if (sValue == null) {
			entryElement.addContent(new Element("null"));
		}
		else {
			// Ist der Wert leer und der Typ 'int' oder 'boolean', dann wird null gesetzt.
			if (StringUtils.isBlank(sValue) && (StringUtils.equals(sType, "int") ||
												StringUtils.equals(sType, "boolean"))) {
				entryElement.addContent(new Element("null"));
				return;
			}
			Element elem = new Element(sType);
			elem.setText(sValue);
			entryElement.addContent(elem);
		}
	}

	private void convertElement(Element node) {
		String sName = node.getName();
		if (VersionConverterUtils.isOneOf(sName, "themingStyle")) {
			// Jetzt kommt ein letztes 'useElseFilter'-Element in den Style
			Element lastView = VersionConverterUtils.createTextElement("useElseFilter", "true");
			node.addContent(lastView);
		}
		// Needs a "datname" child on every "dmd". The return skips the children of VelviDex data
		// sources.
		if (StringUtils.equals(sName, "dmd") && node.getChild("datname").getText().equals("VelviDex")) {
			// Der Parameter für die Bibliothek wird umbenannt
			Element params = node.getChild("params");
			// Changes the value only for entries that have exactly two string children, the first
			// being velvidex_lib and the second libspatialite.
			List<Element> lst = params.getChildren("entry");
			for (Element entryElement : lst) {
				List<Element> lstKeyValue = entryElement.getChildren("string");
				if (lstKeyValue.size() == 2) {
					if (StringUtils.equals(lstKeyValue.get(0).getText(), "velvidex_lib") &&
						StringUtils.equals(lstKeyValue.get(1).getText(), "libspatialite")) {
						lstKeyValue.get(1).setText("mod_velvidex");
					}
				}
			}
			// Der Parameter entryElement für die Version wird eingesetzt
			Element entryElement = new Element("entry");
			Element stringElement = new Element("string");
			stringElement.setText("version");
			entryElement.addContent(stringElement);
			// Appends a "version" entry with int 4 to every VelviDex source, even when one is
			// already present.
			stringElement = new Element("int");
			stringElement.setText("4");
			entryElement.addContent(stringElement);
			params.addContent(entryElement);
			return;
		}
		// The MySQL and Oracle branches differ only in dbtype and in where database and schema
		// come from. Every dmd reaching these checks must have a datname child.
		if (StringUtils.equals(sName, "dmd") && node.getChild("datname").getText().equals("MySQL")) {
			// Alle Parameter aus einer alten Datenverbindung werden ermittelt.
			List<Element> lst = node.getChild("params").getChildren("entry");
			Map<String, String> params = new HashMap<String, String>();
			for (Element entry : lst) {
				List<Element> lst2 = entry.getChildren();
				// Entries are read by text alone, whatever their type tags. For example,
				// <entry><string>port</string><int>3306</int></entry> maps port to "3306". A
				// <null/> value maps to "", which addParamEntry turns back into null for int and
				// boolean.
				if (lst2.size() == 2) params.put(lst2.get(0).getText(), lst2.get(1).getText());
			}
			// Die 'params'-Elemente der Data Source werden ersetzt.
			node.getChild("datname").setText("RiwaDataTable");
			// The whole old params block is replaced. Keys that are not listed below are dropped,
			// and missing keys become <null/> entries.
			node.removeChildren("params");
			Element params_new = new Element("params");
			node.addContent(params_new);
			addParamEntry(params_new, "dbtype", "DB_MySql", "string");
			addParamEntry(params_new, "host", params.get("host"), "string");
			addParamEntry(params_new, "database", params.get("database"), "string");
			// MySQL has no separate schema, so the database name is also written as the schema.
			addParamEntry(params_new, "schema", params.get("database"), "string");
			addParamEntry(params_new, "port", params.get("port"), "int");
			addParamEntry(params_new, "user", params.get("user"), "string");
			addParamEntry(params_new, "passwd", params.get("passwd"), "string");
			// Pool, timeout, srid and case-handling settings are fixed defaults, not taken from
			// the old source.
			addParamEntry(params_new, "Evictor run periodicity", "300", "int");
			addParamEntry(params_new, "validate connections", params.get("validate connections"), "boolean");
			addParamEntry(params_new, "Connection timeout", "20", "int");
			addParamEntry(params_new, "lowercase_when_oracle", "false", "boolean");
			addParamEntry(params_new, "srid", "31468", "int");
			addParamEntry(params_new, "min connections", params.get("min connections"), "int");
			addParamEntry(params_new, "max connections", params.get("max connections"), "int");
			addParamEntry(params_new, "Max connection idle time", "300", "int");
			addParamEntry(params_new, "Evictor tests per run", "3", "int");
			addParamEntry(params_new, "Test while idle", "true", "boolean");
			return;
		}
		if (StringUtils.equals(sName, "dmd") && node.getChild("datname").getText().equals("Oracle")) {
			// Alle Parameter aus einer alten Datenverbindung werden ermittelt.
			List<Element> lst = node.getChild("params").getChildren("entry");
			Map<String, String> params = new HashMap<String, String>();
			for (Element entry : lst) {
				List<Element> lst2 = entry.getChildren();
				if (lst2.size() == 2) params.put(lst2.get(0).getText(), lst2.get(1).getText());
			}
			// Die 'params'-Elemente der Data Source werden ersetzt.
			node.getChild("datname").setText("RiwaDataTable");
			node.removeChildren("params");
			Element params_new = new Element("params");
			node.addContent(params_new);
			addParamEntry(params_new, "dbtype", "DB_Oracle", "string");
			addParamEntry(params_new, "host", params.get("host"), "string");
			// The Oracle instance becomes the database of the new source, while the schema is
			// carried over.
			addParamEntry(params_new, "database", params.get("instance"), "string");
			addParamEntry(params_new, "schema", params.get("schema"), "string");
			addParamEntry(params_new, "port", params.get("port"), "int");
			addParamEntry(params_new, "user", params.get("user"), "string");
			addParamEntry(params_new, "passwd", params.get("passwd"), "string");
			addParamEntry(params_new, "Evictor run periodicity", "300", "int");
			addParamEntry(params_new, "validate connections", params.get("validate connections"), "boolean");
			addParamEntry(params_new, "Connection timeout", "20", "int");
			addParamEntry(params_new, "lowercase_when_oracle", "false", "boolean");
			addParamEntry(params_new, "srid", "31468", "int");
			addParamEntry(params_new, "min connections", params.get("min connections"), "int");
			addParamEntry(params_new, "max connections", params.get("max connections"), "int");
			addParamEntry(params_new, "Max connection idle time", "300", "int");
			addParamEntry(params_new, "Evictor tests per run", "3", "int");
			addParamEntry(params_new, "Test while idle", "true", "boolean");
			return;
		}
		if (sName.equals("layer")) {
			// Jetzt kommt ein labelLayerKey-Element in alle Layer-Konstrukte.
			Element labelLayerKey = VersionConverterUtils.createTextElement("labelLayerKey", null);
			node.addContent(labelLayerKey);
		}
		if (VersionConverterUtils.isOneOf(sName, "labelLayer")) {
			// Jetzt kommt ein 'exportable'-Element in alle Label-Layer.
			Element exportable = VersionConverterUtils.createTextElement("exportable", "true");
			node.addContent(exportable);
		}
		if (VersionConverterUtils.isOneOf(sName, "wmsStyle")) {
			// Jetzt kommt ein Parameter 'ignoreFeatureInfo' in alle WMS-Styles.
			Element exportable = VersionConverterUtils.createTextElement("ignoreFeatureInfo", "false");
			node.addContent(exportable);
		}
		// getChildren is live, so elements appended above are visited too.
		for (Element child : node.getChildren()) {
			convertElement(child);
		}
	}

	private void unconvertElement(Element node) {
		String sName = node.getName();
		if (sName.equals("fmd")) {
			// These fmd children are removed on the way back, although convertElement does not
			// create them.
			node.removeChildren("key__att__view", node.getNamespace());
			node.removeChildren("textTransInOri", node.getNamespace());
		}
		if (sName.equals("themingStyle")) {
			node.removeChildren("useElseFilter", node.getNamespace());
		}
		if (StringUtils.equals(sName, "dmd") && node.getChild("datname").getText().equals("RiwaDataTable")) {
			// Alle Parameter aus einer alten Datenverbindung werden ermittelt.
			List<Element> lst = node.getChild("params").getChildren("entry");
			// Built the same way as in convertElement. A dbtype entry is required, because
			// equalsIgnoreCase is called on its value.
			Map<String, String> params = new HashMap<String, String>();
			for (Element entry : lst) {
				List<Element> lst2 = entry.getChildren();
				if (lst2.size() == 2) params.put(lst2.get(0).getText(), lst2.get(1).getText());
			}
			// The match is case-insensitive. A dbtype other than MySQL or Oracle leaves the source
			// unchanged. Schema and the fixed pool settings are dropped, and namespace is written
			// as null.
			if (params.get("dbtype").equalsIgnoreCase("DB_MySql")) {
				// Die 'params'-Elemente der Data Source werden ersetzt.
				node.getChild("datname").setText("MySQL");
				node.removeChildren("params");
				Element params_new = new Element("params");
				node.addContent(params_new);
				addParamEntry(params_new, "dbtype", "mysql", "string");
				addParamEntry(params_new, "host", params.get("host"), "string");
				addParamEntry(params_new, "database", params.get("database"), "string");
				addParamEntry(params_new, "port", params.get("port"), "int");
				addParamEntry(params_new, "user", params.get("user"), "string");
				addParamEntry(params_new, "passwd", params.get("passwd"), "string");
				addParamEntry(params_new, "validate connections", params
						.get("validate connections"), "boolean");
				addParamEntry(params_new, "min connections", params.get("min connections"), "int");
				addParamEntry(params_new, "max connections", params.get("max connections"), "int");
				addParamEntry(params_new, "namespace", null, "string");
			}
			if (params.get("dbtype").equalsIgnoreCase("DB_Oracle")) {
				// Die 'params'-Elemente der Data Source werden ersetzt.
				node.getChild("datname").setText("Oracle");
				node.removeChildren("params");
				Element params_new = new Element("params");
				node.addContent(params_new);
				addParamEntry(params_new, "dbtype", "oracle", "string");
				addParamEntry(params_new, "host", params.get("host"), "string");
				// database maps back to instance, mirroring the forward mapping.
				addParamEntry(params_new, "instance", params.get("database"), "string");
				addParamEntry(params_new, "schema", params.get("schema"), "string");
				addParamEntry(params_new, "port", params.get("port"), "int");
				addParamEntry(params_new, "user", params.get("user"), "string");
				addParamEntry(params_new, "passwd", params.get("passwd"), "string");
				addParamEntry(params_new, "validate connections", params
						.get("validate connections"), "boolean");
				addParamEntry(params_new, "min connections", params.get("min connections"), "int");
				addParamEntry(params_new, "max connections", params.get("max connections"), "int");
				addParamEntry(params_new, "namespace", null, "string");
			}
		}
		// Only the library name is reverted. The version entry added by convert stays in params.
		if (StringUtils.equals(sName, "dmd") && node.getChild("datname").getText().equals("VelviDex")) {
			// Der Parameter für die Bibliothek wird umbenannt
			Element params = node.getChild("params");
			List<Element> lst = params.getChildren("entry");
			for (Element entryElement : lst) {
				List<Element> lstKeyValue = entryElement.getChildren("string");
				if (lstKeyValue.size() == 2) {
					if (StringUtils.equals(lstKeyValue.get(0).getText(), "velvidex_lib") &&
						StringUtils.equals(lstKeyValue.get(1).getText(), "mod_velvidex")) {
						lstKeyValue.get(1).setText("libspatialite");
					}
				}
			}
		}
		// labelLayerKey is removed from both layer and labelLayer. The check uses the name from
		// before the rename below.
		if (sName.equals("layer") || sName.equals("labelLayer")) {
			node.removeChildren("labelLayerKey", node.getNamespace());
		}
		if (sName.equals("labelLayer")) {
			// Label-Layer werden wieder zu normalen Layern.
			node.setName("layer");
			node.removeChildren("labelTextEditable", node.getNamespace());
		}
		if (sName.equals("wmsStyle")) {
			node.removeChildren("ignoreFeatureInfo", node.getNamespace());
			// Version 1.0.0 wird auf 1.1.0 gesetzt
			if (node.getChild("strVersion").getText().equals("1.0.0")) {
				node.getChild("strVersion").setText("1.1.0");
			}
		}
		if (sName.equals("layerables")) {
			// WMTS layers are deleted from the layerables list together with their subtrees.
			node.removeChildren("wmtsLayer", node.getNamespace());
		}
		if (sName.equals("bb")) {
			// Der erste Eintrag 'DEM' wird aus den Properties entfernt
			Element eProperties = node.getChild("properties");
			if (eProperties != null) {
				// Only the first entry whose first string child reads DEM is removed. The break
				// also stops the loop from continuing over a list it has just changed.
				for (Element eEntry : eProperties.getChildren("entry")) {
					if (StringUtils.equals(eEntry.getChildText("string"), "DEM")) {
						eProperties.removeContent(eEntry);
						break;
					}
				}
			}
		}
		for (Element child : node.getChildren()) {
			unconvertElement(child);
		}
	}

	@Override
	public void convert(Document document) {
		// No fields need resetting, because this converter keeps no state between walks.
		convertElement(document.getRootElement());
	}

	@Override
	public boolean needsConversion(Document document) {
		// Any version below 17 qualifies.
		return getProjectVersion(document) < 17;
	}

	@Override
	public int newVersionNumber() {
		return 17;
	}

	@Override
	public String oldVersionName() {
		// Produces a label such as "16 Client 2.2.x".
		return oldVersionNumber() + " Client 2.2.x";
	}

	@Override
	public int oldVersionNumber() {
		return 16;
	}

	@Override
	public boolean supportsUnconvert() {
		return true;
	}

	@Override
	public void unconvert(Document document) {
		unconvertElement(document.getRootElement());
	}
}
