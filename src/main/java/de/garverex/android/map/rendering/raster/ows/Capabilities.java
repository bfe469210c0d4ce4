package de.garverex.android.map.rendering.raster.ows;

import ows.Source;

/**
 * Superclass for OGC web service capabilities
 */
public class Capabilities {

	/** the title of the service */
	private String title;

	/** the service registry element for the service */
	private Source service;

	/**
	 * @param title the title
	 * @param service the service
	 */
	public Capabilities(String title, Source service) {
		this.title = title;
		this.service = service;
	}

	/**
	 * @return the service
	 */
	public Source getService() {
		return service;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

}
