/*
 * Entry point that passes the import file extension from Import.DEFINITION and this converter
 * array to ModelRegistry.updateFiles.
 */
package de.garverex.mobile.mobile.lib.model.base.converters.imp;

import registry.ModelRegistry;

import de.garverex.mobile.mobile.lib.model.base.VersionConverter;
import de.garverex.mobile.mobile.lib.model.base.models.imp.Import;
import de.garverex.mobile.mobile.lib.model.base.versions.imp.VConv_Imp_V1000_V2000;
import de.garverex.mobile.mobile.lib.model.base.versions.imp.VConv_Imp_V2000_V2001;

public class ImportUpdater {

	/**
	 * Holds two converters in the order written, and the array is handed on as it is, so a further
	 * converter is appended here.
	 */
	public final static VersionConverter[] CONVERTERS = new VersionConverter[] { new VConv_Imp_V1000_V2000(),
			new VConv_Imp_V2000_V2001()

	};

	public static void main(final String[] args) {
		ModelRegistry.updateFiles(Import.DEFINITION.getFileExtension(), ImportUpdater.CONVERTERS);
	}
}
