package de.garverex.riwajump.model.version;

import xml.ProjectDocument;
import xml.ProjectElement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Converts project documents between version 16 and 17. Unlike V15_V16 it keeps no state between
 * calls.
 */
public class VConv_Prj_V16_V17 extends AbstractVersionConverter {

	/**
	 * Appends an entry with a key and a typed value under params. A null value, or a blank value
	 * for "int" or "boolean", becomes an empty "null" element instead of a typed value.
	 */
	public static void addParamEntry(ProjectElement params, String sKey, String sValue, String sType) {
		ProjectElement entryElement = new ProjectElement("entry");
		params.addChild(entryElement);
		ProjectElement stringElement = new ProjectElement("string");
		stringElement.setText(sKey);
		entryElement.addChild(stringElement);

		if (sValue == null) {
			entryElement.addChild(new ProjectElement("null"));
		}
		else {
			// Ist der Wert leer und der Typ 'int' oder 'boolean', dann wird null gesetzt.
			if (StringUtils.isBlank(sValue) && (StringUtils.equals(sType, "int") ||
												StringUtils.equals(sType, "boolean"))) {
				entryElement.addChild(new ProjectElement("null"));
				return;
			}
			ProjectElement elem = new ProjectElement(sType);
			elem.setText(sValue);
			entryElement.addChild(elem);
		}
	}

	private void convertElement(ProjectElement node) {
		String sName = node.getName();
		if (VersionConverterUtils.isOneOf(sName, "themingStyle")) {
			// Jetzt kommt ein letztes 'useElseFilter'-Element in den Style
			ProjectElement lastView = VersionConverterUtils.createTextElement("useElseFilter", "true");
			node.addChild(lastView);
		}
		// Needs a "datname" child on every "dmd". The return skips the children of VelviDex data
		// sources.
		if (StringUtils.equals(sName, "dmd") && node.getChild("datname").getText().equals("VelviDex")) {
			// Der Parameter für die Bibliothek wird umbenannt
			ProjectElement params = node.getChild("params");
			List<ProjectElement> lst = params.getChildrenNamed("entry");
			for (ProjectElement entryElement : lst) {
				List<ProjectElement> lstKeyValue = entryElement.getChildrenNamed("string");
				// Only entries whose key and value are both "string" elements are looked at, so
				// typed entries are skipped.
				if (lstKeyValue.size() == 2) {
					if (StringUtils.equals(lstKeyValue.get(0).getText(), "velvidex_lib") &&
						StringUtils.equals(lstKeyValue.get(1).getText(), "libspatialite")) {
						lstKeyValue.get(1).setText("mod_velvidex");
					}
				}
			}
			// Der Parameter entryElement für die Version wird eingesetzt
			ProjectElement entryElement = new ProjectElement("entry");
			ProjectElement stringElement = new ProjectElement("string");
			stringElement.setText("version");
			entryElement.addChild(stringElement);
			// Appends a "version" entry with int 4 to every VelviDex source, even when one is
			// already present.
			stringElement = new ProjectElement("int");
			stringElement.setText("4");
			entryElement.addChild(stringElement);
			params.addChild(entryElement);
			return;
		}
		if (StringUtils.equals(sName, "dmd") && node.getChild("datname").getText().equals("MySQL")) {
			// Alle Parameter aus einer alten Datenverbindung werden ermittelt.
			List<ProjectElement> lst = node.getChild("params").getChildrenNamed("entry");
			Map<String, String> params = new HashMap<String, String>();
			for (ProjectElement entry : lst) {
				List<ProjectElement> lst2 = entry.getChildren();
				// Entries without exactly two children are ignored, so a "null" value is kept as
				// missing and later written back as "null".
				if (lst2.size() == 2) params.put(lst2.get(0).getText(), lst2.get(1).getText());
			}
			// Die 'params'-Elemente der Data Source werden ersetzt.
			node.getChild("datname").setText("RiwaDataTable");
			node.removeChildren("params");
			ProjectElement params_new = new ProjectElement("params");
			node.addChild(params_new);
			addParamEntry(params_new, "dbtype", "DB_MySql", "string");
			addParamEntry(params_new, "host", params.get("host"), "string");
			addParamEntry(params_new, "database", params.get("database"), "string");
			// For MySQL the schema takes the database name, because the old parameters have no
			// schema entry.
			addParamEntry(params_new, "schema", params.get("database"), "string");
			addParamEntry(params_new, "port", params.get("port"), "int");
			addParamEntry(params_new, "user", params.get("user"), "string");
			addParamEntry(params_new, "passwd", params.get("passwd"), "string");
			addParamEntry(params_new, "Evictor run periodicity", "300", "int");
			addParamEntry(params_new, "validate connections", params.get("validate connections"), "boolean");
			addParamEntry(params_new, "Connection timeout", "20", "int");
			addParamEntry(params_new, "lowercase_when_oracle", "false", "boolean");
			// Connection pool settings and srid that the old format lacked are filled with fixed
			// defaults.
			addParamEntry(params_new, "srid", "31468", "int");
			addParamEntry(params_new, "min connections", params.get("min connections"), "int");
			addParamEntry(params_new, "max connections", params.get("max connections"), "int");
			addParamEntry(params_new, "Max connection idle time", "300", "int");
			addParamEntry(params_new, "Evictor tests per run", "3", "int");
			addParamEntry(params_new, "Test while idle", "true", "boolean");
			// Returning here skips the walk into the rebuilt params subtree.
			return;
		}
		if (StringUtils.equals(sName, "dmd") && node.getChild("datname").getText().equals("Oracle")) {
			// Alle Parameter aus einer alten Datenverbindung werden ermittelt.
			List<ProjectElement> lst = node.getChild("params").getChildrenNamed("entry");
			Map<String, String> params = new HashMap<String, String>();
			for (ProjectElement entry : lst) {
				List<ProjectElement> lst2 = entry.getChildren();
				if (lst2.size() == 2) params.put(lst2.get(0).getText(), lst2.get(1).getText());
			}
			// Die 'params'-Elemente der Data Source werden ersetzt.
			node.getChild("datname").setText("RiwaDataTable");
			node.removeChildren("params");
			ProjectElement params_new = new ProjectElement("params");
			node.addChild(params_new);
			addParamEntry(params_new, "dbtype", "DB_Oracle", "string");
			addParamEntry(params_new, "host", params.get("host"), "string");
			// The old Oracle "instance" becomes "database", and the reverse mapping is done in
			// unconvert.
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
			ProjectElement labelLayerKey = VersionConverterUtils.createTextElement("labelLayerKey", null);
			node.addChild(labelLayerKey);
		}
		if (VersionConverterUtils.isOneOf(sName, "labelLayer")) {
			// Jetzt kommt ein 'exportable'-Element in alle Label-Layer.
			ProjectElement exportable = VersionConverterUtils.createTextElement("exportable", "true");
			node.addChild(exportable);
		}
		if (VersionConverterUtils.isOneOf(sName, "wmsStyle")) {
			// Jetzt kommt ein Parameter 'ignoreFeatureInfo' in alle WMS-Styles.
			ProjectElement exportable = VersionConverterUtils.createTextElement("ignoreFeatureInfo", "false");
			node.addChild(exportable);
		}
		for (ProjectElement child : node.getChildren()) {
			convertElement(child);
		}
	}

	private void unconvertElement(ProjectElement node) {
		String sName = node.getName();
		if (sName.equals("fmd")) {
			node.replaceOrAddText("key__att__view", node.getValue());
			node.replaceOrAddText("textTransInOri", node.getValue());
		}
		if (sName.equals("themingStyle")) {
			node.replaceOrAddText("useElseFilter", node.getValue());
		}
		if (StringUtils.equals(sName, "dmd") && node.getChild("datname").getText().equals("RiwaDataTable")) {
			// Alle Parameter aus einer alten Datenverbindung werden ermittelt.
			List<ProjectElement> lst = node.getChild("params").getChildrenNamed("entry");
			Map<String, String> params = new HashMap<String, String>();
			for (ProjectElement entry : lst) {
				List<ProjectElement> lst2 = entry.getChildren();
				if (lst2.size() == 2) params.put(lst2.get(0).getText(), lst2.get(1).getText());
			}
			// A RiwaDataTable without "dbtype" throws a NullPointerException. Types other than
			// MySQL or Oracle keep the new parameter format.
			if (params.get("dbtype").equalsIgnoreCase("DB_MySql")) {
				// Die 'params'-Elemente der Data Source werden ersetzt.
				node.getChild("datname").setText("MySQL");
				node.removeChildren("params");
				ProjectElement params_new = new ProjectElement("params");
				node.addChild(params_new);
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
				ProjectElement params_new = new ProjectElement("params");
				node.addChild(params_new);
				addParamEntry(params_new, "dbtype", "oracle", "string");
				addParamEntry(params_new, "host", params.get("host"), "string");
				// This is the reverse of the instance to database mapping above. The pool defaults
				// added by convert are dropped.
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
		if (StringUtils.equals(sName, "dmd") && node.getChild("datname").getText().equals("VelviDex")) {
			// Der Parameter für die Bibliothek wird umbenannt
			ProjectElement params = node.getChild("params");
			List<ProjectElement> lst = params.getChildrenNamed("entry");
			for (ProjectElement entryElement : lst) {
				List<ProjectElement> lstKeyValue = entryElement.getChildrenNamed("string");
				if (lstKeyValue.size() == 2) {
					if (StringUtils.equals(lstKeyValue.get(0).getText(), "velvidex_lib") &&
						StringUtils.equals(lstKeyValue.get(1).getText(), "mod_velvidex")) {
						lstKeyValue.get(1).setText("libspatialite");
					}
				}
			}
		}
		// This runs before the rename below, so label layers get this step once here and the
		// renamed node keeps its "labelLayer" name for the next check in this call.
		if (sName.equals("layer") || sName.equals("labelLayer")) {
			node.replaceOrAddText("labelLayerKey", node.getValue());
		}
		if (sName.equals("labelLayer")) {
			// Label-Layer werden wieder zu normalen Layern.
			node.setName("layer");
			node.replaceOrAddText("labelTextEditable", node.getValue());
		}
		if (sName.equals("wmsStyle")) {
			node.replaceOrAddText("ignoreFeatureInfo", node.getValue());
			// Version 1.0.0 wird auf 1.1.0 gesetzt
			if (node.getChild("strVersion").getText().equals("1.0.0")) {
				node.getChild("strVersion").setText("1.1.0");
			}
		}
		if (sName.equals("layerables")) {
			node.setOrAddText("wmtsLayer", node.getValue());
		}
		if (sName.equals("bb")) {
			// Der erste Eintrag 'DEM' wird aus den Properties entfernt
			ProjectElement eProperties = node.getChild("properties");
			if (eProperties != null) {
				// Only the first entry whose key is "DEM" is removed. The break also stops the
				// loop after the child list changes.
				for (ProjectElement eEntry : eProperties.getChildrenNamed("entry")) {
					if (StringUtils.equals(eEntry.getChildText("string"), "DEM")) {
						eProperties.removeChild(eEntry);
						break;
					}
				}
			}
		}
		// Unlike convert, the data source branches do not return, so the new params entries are
		// also visited.
		for (ProjectElement child : node.getChildren()) {
			unconvertElement(child);
		}
	}

	@Override
	public void convert(ProjectDocument document) {
		convertElement(document.getRoot());
	}

	@Override
	public boolean needsConversion(ProjectDocument document) {
		return getProjectVersion(document) < 17;
	}

	@Override
	public int newVersionNumber() {
		return 17;
	}

	@Override
	public String oldVersionName() {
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
	public void unconvert(ProjectDocument document) {
		unconvertElement(document.getRoot());
	}
}
