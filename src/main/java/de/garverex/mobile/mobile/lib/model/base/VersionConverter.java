package de.garverex.mobile.mobile.lib.model.base;

import document.ProjectDocument;

/**
 * Converts a project document between two numbered file versions.
 */
public interface VersionConverter {

	void convert(ProjectDocument document);

	/**
	 * Lets a runner skip documents this converter does not apply to.
	 */
	boolean needsConversion(ProjectDocument document);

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
	 * true if {@link #unconvert(ProjectDocument)} is supported
	 */
	boolean supportsUnconvert();

	/**
	 * Should only be called when supportsUnconvert returns true.
	 */
	void unconvert(ProjectDocument document);
}
