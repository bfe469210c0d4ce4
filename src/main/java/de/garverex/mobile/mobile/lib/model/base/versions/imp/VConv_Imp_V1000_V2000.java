/*
 * Rewrites an import document between layout 1000 and layout 2000 in place with JDOM. convert
 * renames the root from exchange to import, turns snake_case child names into the camelCase field
 * names of Import, Table, Column and Index, moves the imports list to tables, copies shared list
 * attributes into list tables and drops elements that have no counterpart; it then stamps version
 * 2000. unconvert renames back and stamps 1000, but list_atts, is_list, transformer and reload
 * removed by convert are not rebuilt, and isUdfEnabled and idUdfDialog are dropped, so a round
 * trip loses them.
 */
package de.garverex.mobile.mobile.lib.model.base.versions.imp;

import org.jdom2.Document;
import org.jdom2.Content;
import org.jdom2.Element;

import de.garverex.mobile.mobile.lib.model.base.AbstractVersionConverter;

import java.util.Collection;
import java.util.List;

public class VConv_Imp_V1000_V2000 extends AbstractVersionConverter {
	public static final String ATTR_ATTRIBUTE = "attribute";
	private static final String ATTR_ATTR_LOAD_ALL_NEW = "loadAll";
	public static final String ATTR_ATTS = "atts";
	public static final String ATTR_CACHE_IDS = "cache_ids";
	private static final String ATTR_CACHE_IDS_NEW = "cacheIds";
	private static final String ATTR_COLUMN = "column";
	private static final String ATTR_COLUMNS = "columns";
	private static final String ATTR_COLUMN_NAMES = "columnNames";
	private static final String ATTR_DATA_TYPE = "dataType";
	public static final String ATTR_DTID = "dtid";
	public static final String ATTR_DTNAME = "dtname";
	public static final String ATTR_EXCHANGE = "exchange";
	public static final String ATTR_IDX_NAME = "idxname";
	public static final String ATTR_ID_UDF_DIALOG = "id_udf_dialog";
	public static final String ATTR_ID_UDF_DIALOG_NEW = "idUdfDialog";
	public static final String ATTR_IMPORT = "import";
	public static final String ATTR_IMPORTS = "imports";
	public static final String ATTR_IMPORT_ALL = "import_all";
	public static final String ATTR_IMPORT_ALL_NEW = "importAll";
	private static final String ATTR_INDEX = "index";
	public static final String ATTR_INDEXES = "indexes";
	public static final String ATTR_IS_LIST = "is_list";
	public static final String ATTR_IS_UDF_ENABLED = "is_udf_enabled";
	public static final String ATTR_IS_UDF_ENABLED_NEW = "isUdfEnabled";
	public static final String ATTR_LIST_ATTS = "list_atts";
	public static final String ATTR_LOAD_ALL = "load_all";
	public static final String ATTR_LOAD_FK_ATTR = "load_fk_attr";
	public static final String ATTR_LOAD_FK_REF = "load_fk_ref";
	public static final String ATTR_MODULE_KEY = "modulekey";
	public static final String ATTR_NAME = "name";
	private static final String ATTR_PARENT_FK_COLUMN = "parentFkColumn";
	private static final String ATTR_PARENT_TABLE_NAME = "parentTableName";
	private static final String ATTR_PK_COLUMN = "pkColumn";
	public static final String ATTR_RELOAD = "reload";
	
	public static final String ATTR_SQL = "sql";
	private static final String ATTR_SQL_STATEMENTS = "sqlStatements";
	public static final String ATTR_STRUCTURE_KEY = "structurekey";

	private static final String ATTR_TABLE = "table";
	public static final String ATTR_TABLES = "tables";
	public static final String ATTR_TRANSFORMER = "transformer";
	public static final String ATTR_TYPE = "type";
	
	/**
	 * Does nothing when the child is absent. A renamed child also drops its "class" attribute.
	 */
	private void checkForNullAndRenameChild(Element element, String oldChildName, String newChildName) 
	{
		Element renameChildElement = element.getChild(oldChildName);
		if (renameChildElement != null)
		{
			renameChildElement.setName(newChildName);
			renameChildElement.removeAttribute("class");
		}
	}
	
	private void convertElement(Element element) 
	{
		if (ATTR_EXCHANGE.equals(element.getName())) {
			element.setName(ATTR_IMPORT);
		}

		checkForNullAndRenameChild(element, ATTR_IMPORT_ALL, ATTR_IMPORT_ALL_NEW);
		checkForNullAndRenameChild(element, ATTR_IS_UDF_ENABLED, ATTR_IS_UDF_ENABLED_NEW);

		// Kept after removal: the detached element still holds its children, which are cloned into
		// each list table below.
		Element listAttsElement = element.getChild(ATTR_LIST_ATTS);
		element.removeChild(ATTR_LIST_ATTS);

		// The root must end up with a tables child, either renamed from imports or already
		// present, since the next line dereferences it without a null check.
		checkForNullAndRenameChild(element, ATTR_IMPORTS, ATTR_TABLES);

		// Walking the live child list works here because the loop renames and edits each table but
		// never adds or removes children of tables.
		Collection<Element> tables = element.getChild(ATTR_TABLES).getChildren();
		for (Element table : tables) {
			
			// Every child of tables becomes a table element, whatever its old name.
			table.setName(ATTR_TABLE);

			checkForNullAndRenameChild(table, ATTR_DTNAME, ATTR_NAME);
			checkForNullAndRenameChild(table, ATTR_DTID, ATTR_PK_COLUMN);
			checkForNullAndRenameChild(table, ATTR_LOAD_FK_REF, ATTR_PARENT_TABLE_NAME);
			checkForNullAndRenameChild(table, ATTR_LOAD_FK_ATTR, ATTR_PARENT_FK_COLUMN);
			checkForNullAndRenameChild(table, ATTR_LOAD_ALL, ATTR_ATTR_LOAD_ALL_NEW);
			checkForNullAndRenameChild(table, ATTR_CACHE_IDS, ATTR_CACHE_IDS_NEW);
			checkForNullAndRenameChild(table, ATTR_ID_UDF_DIALOG, ATTR_ID_UDF_DIALOG_NEW);

			Element isListElement = table.getChild(ATTR_IS_LIST);

			// list tables receive the shared list attributes as their columns
			if (isListElement != null && "true".equalsIgnoreCase(isListElement.getValue()) && listAttsElement != null
					&& !listAttsElement.getChildren().isEmpty()) {
				// Cloned so that each list table gets its own copies, as a JDOM node can have only
				// one parent; the copies, text nodes included, are appended after any attributes
				// the table already has.
				List<Content> contentNodes = listAttsElement.cloneContent();
				Element attsElement = table.getChild(ATTR_ATTS);
				if (attsElement == null) {
					attsElement = new Element(ATTR_ATTS);
					table.addContent(attsElement);
				}
				attsElement.getContent().addAll(contentNodes);
			}
			// Removed for every table, list or not, since layout 2000 has no such element.
			table.removeChild(ATTR_IS_LIST);

			// Renaming after the merge sends the copied list attributes through the column
			// renaming below too, so an attribute with a type child becomes a column with a
			// dataType child.
			checkForNullAndRenameChild(table, ATTR_ATTS, ATTR_COLUMNS);

			Element columnsElement = table.getChild(ATTR_COLUMNS);

			if (columnsElement != null) {
				// Only children named attribute are renamed; others under columns stay as they
				// are.
				Collection<Element> columns = columnsElement.getChildren(ATTR_ATTRIBUTE);

				for (Element column : columns) {
					column.setName(ATTR_COLUMN);
					checkForNullAndRenameChild(column, ATTR_TYPE, ATTR_DATA_TYPE);

				}
			}

			Element indexesElement = table.getChild(ATTR_INDEXES);

			if (indexesElement != null) {
				// Each index keeps its element name; only idxname becomes name and atts becomes
				// columnNames, matching the fields of Index.
				Collection<Element> indexes = indexesElement.getChildren(ATTR_INDEX);
				
				for (Element index : indexes) {
					checkForNullAndRenameChild(index, ATTR_IDX_NAME, ATTR_NAME);
					checkForNullAndRenameChild(index, ATTR_ATTS, ATTR_COLUMN_NAMES);
				}
			}

			// Table has no field for transformer or reload, so both are dropped.
			table.removeChild(ATTR_TRANSFORMER);
			table.removeChild(ATTR_RELOAD);
		}

		checkForNullAndRenameChild(element, ATTR_SQL, ATTR_SQL_STATEMENTS);
	}
	
	private void unconvertElement(Element element) 
	{
		if (ATTR_IMPORT.equals(element.getName())) {
			element.setName(ATTR_EXCHANGE);
		}
		
		checkForNullAndRenameChild(element, ATTR_IMPORT_ALL_NEW, ATTR_IMPORT_ALL);
		// isUdfEnabled is removed rather than renamed back, so layout 1000 output lacks
		// is_udf_enabled.
		element.removeChild(ATTR_IS_UDF_ENABLED_NEW);

		checkForNullAndRenameChild(element, ATTR_TABLES, ATTR_IMPORTS);

		// Like convert, requires a tables or imports child on the root.
		Collection<Element> imports = element.getChild(ATTR_IMPORTS).getChildren();
		
		for (Element import_ : imports) {
			
			// Each table child is named import, while the root itself is now exchange.
			import_.setName(ATTR_IMPORT);
			
			checkForNullAndRenameChild(import_, ATTR_NAME, ATTR_DTNAME);
			checkForNullAndRenameChild(import_, ATTR_PK_COLUMN, ATTR_DTID);
			checkForNullAndRenameChild(import_, ATTR_PARENT_TABLE_NAME, ATTR_LOAD_FK_REF);
			checkForNullAndRenameChild(import_, ATTR_PARENT_FK_COLUMN, ATTR_LOAD_FK_ATTR);
			checkForNullAndRenameChild(import_, ATTR_ATTR_LOAD_ALL_NEW, ATTR_LOAD_ALL);
			checkForNullAndRenameChild(import_, ATTR_CACHE_IDS_NEW, ATTR_CACHE_IDS);
			import_.removeChild(ATTR_ID_UDF_DIALOG_NEW);
			
			checkForNullAndRenameChild(import_, ATTR_COLUMNS, ATTR_ATTS);

			Element columnsElement = import_.getChild(ATTR_ATTS);

			if (columnsElement != null) {
				Collection<Element> columns = columnsElement.getChildren(ATTR_COLUMN);

				for (Element column : columns) {
					column.setName(ATTR_ATTRIBUTE);
					checkForNullAndRenameChild(column, ATTR_DATA_TYPE, ATTR_TYPE);

				}
			}

			Element indexesElement = import_.getChild(ATTR_INDEXES);

			if (indexesElement != null) {
				Collection<Element> indexes = indexesElement.getChildren(ATTR_INDEX);
				
				for (Element index : indexes) {
					checkForNullAndRenameChild(index, ATTR_NAME, ATTR_IDX_NAME);
					checkForNullAndRenameChild(index, ATTR_COLUMN_NAMES, ATTR_ATTS);
				}
			}
		}

		checkForNullAndRenameChild(element, ATTR_SQL_STATEMENTS, ATTR_SQL);
	}

	@Override
	public void convert(Document document) {
		// The tree is rewritten before the version is stamped, so an exception midway leaves the
		// old version number on a partly changed tree.
		convertElement(document.getRootElement());
		setVersion(document, newVersionNumber());
	}

	@Override
	public boolean needsConversion(Document document) {
		// True for any version below 2000, such as 1000, so an older document needs this step
		// while 2000 and 2001 do not.
		return (getVersion(document) < newVersionNumber());
	}

	@Override
	public int newVersionNumber() {
		return 2000;
	}

	@Override
	public String oldVersionName() {
		return String.valueOf(oldVersionNumber());
	}

	@Override
	public int oldVersionNumber() {
		return 1000;
	}

	@Override
	public boolean supportsUnconvert() {
		return true;
	}

	@Override
	public void unconvert(Document document) {
		unconvertElement(document.getRootElement());
		setVersion(document, oldVersionNumber());
	}
}
