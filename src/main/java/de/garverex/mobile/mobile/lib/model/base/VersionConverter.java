package de.garverex.mobile.mobile.lib.model.base;

import org.jdom2.Document;

/**
 * Converts a project document between two numbered file versions.
 */
public interface VersionConverter {

	void convert(Document document);

	/**
	 * Lets a runner skip documents this converter does not apply to.
	 */
	boolean needsConversion(Document document);

	/**
	 * Name of the old project version
	 */
	String oldVersionName();

	/**
	 * Version number of the old project
	 */
	int oldVersionNumber();

	/**
	 * Version number of the new project
	 */
	int newVersionNumber();

	/**
	 * true if {@link #unconvert(Document)} is supported
	 */
	boolean supportsUnconvert();

	/**
	 * Should only be called when supportsUnconvert returns true.
	 */
	void unconvert(Document document);
}
