/*
 * Prepares an XStream instance for the export or the import model. It reads each listed class's
 * XStreamAlias annotations and admits those classes through XStream's type permissions. The export
 * setup also adds a nested layout for the entity's parent-table map. Each method changes only the
 * XStream passed in, so it has to run on an instance before that instance handles the model.
 */
package de.garverex.mobile.mobile.lib.model.base.models;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.extended.NamedMapConverter;

import de.garverex.mobile.mobile.lib.model.base.models.exp.Export;
import de.garverex.mobile.mobile.lib.model.base.models.exp.ExportEntity;
import de.garverex.mobile.mobile.lib.model.base.models.exp.PhotoExportEntity;
import de.garverex.mobile.mobile.lib.model.base.models.imp.Column;
import de.garverex.mobile.mobile.lib.model.base.models.imp.Import;
import de.garverex.mobile.mobile.lib.model.base.models.imp.Index;
import de.garverex.mobile.mobile.lib.model.base.models.imp.Table;
import de.garverex.mobile.mobile.lib.model.base.models.imp.UserDefinedElement;

import java.util.Map;

import org.locationtech.jts.geom.Geometry;

public class BaseXStreamUtil {
	@SuppressWarnings("rawtypes")
	private static final Class[] supportedImportClasses = new Class[] { Import.class, Table.class, Column.class,
			Index.class, UserDefinedElement.class, Geometry.class };

	@SuppressWarnings("rawtypes")
	private static final Class[] supportedExportClasses = new Class[] { Export.class, ExportEntity.class,
			PhotoExportEntity.class };

	/**
	 * registers the export classes
	 */
	public static void registerExportClasses(final XStream xstream) {
		xstream.processAnnotations(supportedExportClasses);
		xstream.allowTypes(supportedExportClasses);

		// write extendedParentTables as nested structure
		xstream.aliasField("parentTables", ExportEntity.class, "extendedParentTables");
		xstream.alias("parentTable", Map.Entry.class);
		xstream.registerConverter(new NamedMapConverter(xstream.getMapper(), "parentTable", "name", String.class, "fk",
				String.class, false, false, xstream.getConverterLookup()));
	}

	/**
	 * registers the import classes
	 */
	public static void registerImportClasses(final XStream xstream) {
		xstream.processAnnotations(supportedImportClasses);
		xstream.allowTypes(supportedImportClasses);
	}
}
