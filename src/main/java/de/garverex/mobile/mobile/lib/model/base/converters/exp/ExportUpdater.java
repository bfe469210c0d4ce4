/*
 * Entry point that hands the export file extension and its converter array to
 * ModelRegistry.updateFiles; the array is empty here and is also used by Export.DEFINITION.
 */
package de.garverex.mobile.mobile.lib.model.base.converters.exp;

import registry.ModelRegistry;

import de.garverex.mobile.mobile.lib.model.base.VersionConverter;
import de.garverex.mobile.mobile.lib.model.base.models.exp.Export;

public class ExportUpdater {
	public final static VersionConverter[] CONVERTERS = new VersionConverter[] {};

	public static void main(final String[] args) {
		ModelRegistry.updateFiles(Export.DEFINITION.getFileExtension(),
				ExportUpdater.CONVERTERS);
	}
}
