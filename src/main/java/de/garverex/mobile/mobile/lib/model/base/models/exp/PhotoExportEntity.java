/*
 * Names the column that holds a photo's filename and the directory name for that photo, plus
 * whether the photo is sent only for inserts. All three values are fixed at construction.
 */
package de.garverex.mobile.mobile.lib.model.base.models.exp;

import app.model.ObservableBean;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("photoExportEntity")
public class PhotoExportEntity extends ObservableBean {

	@XStreamAlias("attrFilename")
	private final String attFilename;

	@XStreamAlias("directoryName")
	private final String directoryName;

	/**
	 * if true, the photo is uploaded for new features only and ignored for feature updates <br>
	 * default = true
	 */
	@XStreamAlias("insertOnly")
	private final Boolean insertOnly;

	/**
	 * The no-argument form gives empty strings and insertOnly true.
	 */
	public PhotoExportEntity() {
		this("", "");
	}

	public PhotoExportEntity(final String attFilename, final String directoryName) {
		this(attFilename, directoryName, true);
	}

	public PhotoExportEntity(final String attFilename, final String directoryName,
			final boolean uploadOnlyOnInserts) {
		super();
		this.attFilename = attFilename;
		this.directoryName = directoryName;
		this.insertOnly = uploadOnlyOnInserts;
	}

	public String getAttFilename() {
		return this.attFilename;
	}

	public String getDirectoryName() {
		return this.directoryName;
	}

	/**
	 * Unboxes the Boolean field, which every constructor fills.
	 */
	public boolean isInsertOnly() {
		return this.insertOnly;
	}
}
