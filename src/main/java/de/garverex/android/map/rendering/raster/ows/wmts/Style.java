package de.garverex.android.map.rendering.raster.ows.wmts;

/**
 * Model class for a WMTS style
 */
public class Style {
	/** the format of the legend image */
	private String legendFormat;

	/** the identifier of the style */
	private String identifier;

	/** the title of the style */
	private String title;

	/** the abstract of the style */
	private String abstractText;

	/** the legend URL of the style */
	private String legendUrl;

	/** the flag if this style is a default style */
	private boolean isDefault = false;

	/**
	 * sets the flag if this style is the default
	 *
	 * @param isDefault the flag to use
	 */
	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	/**
	 * sets the title of the style
	 *
	 * @param title the title to use
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * sets the legend URL for this style
	 *
	 * @param legendUrl the legend URL to use
	 */
	public void setLegendFormat(String legendFormat) {
		this.legendFormat = legendFormat;
	}

	public void setLegendUrl(String legendUrl) {
		this.legendUrl = legendUrl;
	}

	/**
	 * sets the abstract for this style
	 *
	 * @param abstractText the abstract to use
	 */
	public void setAbstractText(String abstractText) {
		this.abstractText = abstractText;
	}

	/**
	 * sets the identifier of the style
	 *
	 * @param identifier the identifier to use
	 */
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

}
