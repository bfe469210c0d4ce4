/*
 * Root of the export model, serialized as <export>, holding the entity list and the file version.
 */
package de.garverex.mobile.mobile.lib.model.base.models.exp;

import app.model.ObservableBean;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.mobile.mobile.lib.model.base.MobileAppVersionFinder;
import de.garverex.mobile.mobile.lib.model.base.converters.exp.ExportUpdater;
import de.garverex.mobile.mobile.lib.model.base.versions.exp.ExportVersions;

import java.util.List;

@XStreamAlias("export")
public class Export extends ObservableBean {

	/**
	 * Binds the "mexp" extension, the current version 1000, the release list and the converter
	 * array for export files.
	 */
	public final static MobileAppVersionFinder DEFINITION = new MobileAppVersionFinder(
			"mexp",
			1000,
			ExportVersions.VERSIONS,
			ExportUpdater.CONVERTERS);

	private List<ExportEntity> entities;

	private Integer version;

	public Export() {
		super();
	}

	public List<ExportEntity> getEntities() {
		return entities;
	}

	/**
	 * The Integer field is unboxed here, so it must have been set first.
	 */
	public int getVersion() {
		return version;
	}

	public void setEntities(final List<ExportEntity> entities) {
		this.entities = entities;
	}

	public void setVersion(final int version) {
		this.version = version;
	}
}
