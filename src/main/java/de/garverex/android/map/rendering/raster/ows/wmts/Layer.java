package de.garverex.android.map.rendering.raster.ows.wmts;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.locationtech.jts.geom.Envelope;

/**
 * Model class for a WMTS layer
 */
public class Layer {

	/** logger for this class */
	private static Logger LOG = LoggerFactory.getLogger(Layer.class);

	/** the XML tag for the identifier of the layer */
	public static final String TAG_IDENTIFIER = "Identifier";

	/** the XML tag for the title of the layer */
	public static final String TAG_TITLE = "Title";

	/** the XML tag for the keywords of the layer */
	public static final String TAG_KEYWORDS = "Keywords";

	/** the XML tag for a keyword of the layer */
	public static final String TAG_KEYWORD = "Keyword";

	/** the XML tag for the style name of the layer */
	public static final String TAG_STYLE = "Style";
	
	/** the XML tag for the formats of the layer */
	public static final String TAG_FORMAT = "Format";
	
	/** the XML tag for the info formats of the layer */
	public static final String TAG_INFO_FORMAT = "InfoFormat";

	/** the keyword to identify a timestamp of a snapshot */
	public static final String TIMESTAMP_IDENT = "timestamp:";

	/** the property key string for a timestamp */
	public static final String KEY_TIMESTAMP = "timestamp";

	/** the keyword to identify a priority of a layer */
	public static final String PRIORITY_IDENT = "layerpriority:";

	/** the property key string for a priority */
	public static final String KEY_PRIORITY = "layerpriority";

	/** the separator to use for key and value in keyword combined strings */
	public static final String KEYWORD_KEY_VALUE_SEP = ":";

	/** the name for this class to use in errors and for logging */
	public static final String TAG = Layer.class.getSimpleName();

	/** the identifier of the layer */
	private String identifier;

	/** the title of the layer */
	private String title;

	/** the list for the keywords of the layer */
	private List<String> keywords = new ArrayList<String>(2);

	/** the WGS84 bounding box of the layer */
	private Envelope wgs84BoundingBox;

	/** the format of the layer */
	private List<String> formats = new ArrayList<String>(5);

	/** the informatino format of the layer */
	private List<String> infoFormats = new ArrayList<String>(5);

	/** the TileMatix objects */
	private Map<String, TileMatrixSetLink> tileMatrixSetLinks = new HashMap<String, TileMatrixSetLink>();

	/** the list for the styles of the layer */
	private List<Style> styles = new ArrayList<Style>(1);

	/** the list for the resource URLs of the layer */
	private Map<String, String> getTileResourceURLs = new HashMap<String, String>(5);
	
	/** the list for the feature info resource URLs of the layer */
	private Map<String, String>getFeatureInfoResourceURLs = new HashMap<String, String>(5);
	
	/** the list for the legend graphics resource URLs of the layer */
	private Map<String, String>getLegendGraphicsResourceURLs = new HashMap<String, String>(5);
	
	/** the Dimension objects of the layer by identifier. Add using addDimension */
	private final Map<String, Dimension> dimensions = new HashMap<String, Dimension>();
	
	/**
	 * Add a dimension to the layer
	 *
	 * @param dimension the dimension to add
	 */
	public void addDimension(Dimension dimension) {
		// Dimensions are keyed by identifier, so a later dimension with the same identifier
		// replaces the earlier one.
		dimensions.put(dimension.getIdentifier(), dimension);
	}

	/**
	 * adds a format supported by the layer
	 *
	 * @param format the format to add
	 */
	public void addFormat(String format) {
		// Null and empty formats are dropped, so the list holds only usable values.
		if (StringUtils.isNotEmpty(format)) {
			formats.add(format);
		}
	}

	/**
	 * Stores a feature info URL template per template type; empty input is ignored and a repeated
	 * type overwrites the earlier URL.
	 */
	public void addGetFeatureInfoResourceURL(String templateType, String url) {
		if (StringUtils.isNotEmpty(templateType) && StringUtils.isNotEmpty(url)) {
			getFeatureInfoResourceURLs.put(templateType, url);
		}
	}

	/**
	 * Stores a tile URL template per template type, which GetTileRequest looks up by the requested
	 * format; empty input is ignored.
	 */
	public void addGetTileResourceURL(String templateType, String url) {
		if (StringUtils.isNotEmpty(templateType) && StringUtils.isNotEmpty(url)) {
			getTileResourceURLs.put(templateType, url);
		}
	}
	
	/**
	 * adds an info format supported by the layer
	 *
	 * @param format the format to add
	 */
	public void addInfoFormat(String format) {
		if (StringUtils.isNotEmpty(format)) {
			infoFormats.add(format);
		}
	}

	/**
	 * adds a keyword for the layer
	 *
	 * @param keyword the keyword to add
	 */
	public void addKeyword(String keyword) {
		if (StringUtils.isNotEmpty(keyword)) {
			keywords.add(keyword);
		}
	}

	/**
	 * adds a style for the layer
	 *
	 * @param style the style to add
	 */
	public void addStyle(Style style) {
		// Styles are added unchecked, so null and duplicates are kept.
		styles.add(style);
	}

	/**
	 * Links are keyed by identifier, so a repeated identifier replaces the earlier link.
	 */
	public void addTileMatrixSetLink(TileMatrixSetLink tileMatrixSetLink) {
		tileMatrixSetLinks.put(tileMatrixSetLink.getIdentifier(), tileMatrixSetLink);
	}

	/**
	 * Searches for a dimension by identifier
	 *
	 * @param idf the identifier to search
	 * @return the dimension found or null if there is no dimension with the specified identifier
	 */
	public Dimension getDimensionByIdentifier(String idf) {
		return dimensions.get(idf);
	}

	/**
	 * Returns a readonly list view of the dimensions in this layer
	 *
	 * @return list view
	 */
	public Collection<Dimension> getDimensions() {
		// The view follows later additions to the map but cannot be modified through it.
		return Collections.unmodifiableCollection(dimensions.values());
	}

	/**
	 * @return the feature info resource URL
	 */
	public String getFeatureInfoResourceURL(String templateType) {
		return getFeatureInfoResourceURLs.get(templateType);
	}

	/**
	 * @return the formats supported by this layer
	 */
	public List<String> getFormats() {
		return Collections.unmodifiableList(formats);
	}

	/**
	 * @return the identifier
	 */
	public String getIdentifier() {
		return identifier;
	}

	/**
	 * @return the info formats supported by this layer
	 */
	public List<String> getInfoFormats() {
		return Collections.unmodifiableList(infoFormats);
	}

	/**
	 * Returns the priority of this layer as indicated in the keywords.
	 * <p>
	 * Look for the keyword "layerpriority:value". Convert "value" to {@link Integer}. If there are more than one keyword found the last one is used. If no keyword to define the priority is
	 * found, null is returned.
	 *
	 * @return The priority found as {@link Integer} or null if there is no keyword for the priority defined
	 */
	public Integer getPriority() {

		Integer priority = null;
		// The last matching keyword that parses wins; a keyword that does not parse leaves the
		// previous value in place.
		for (String keyword : keywords) {
			if (keyword.startsWith(PRIORITY_IDENT)) {
				try {
					// For example "layerpriority:3" gives 3, while "layerpriority:" or
					// "layerpriority:x" only logs a warning.
					priority = Integer.valueOf(keyword.substring(PRIORITY_IDENT.length()));
				} catch (Exception ex) {
					LOG.warn("Could not parse integer value of offline raster layer priority.");
				}
			}
		}
		return priority;

	}

	/**
	 * Returns a readonly list view of the styles in this layer
	 *
	 * @return list view
	 */
	public List<Style> getStyles() {
		return Collections.unmodifiableList(styles);
	}

	/**
	 * Returns null when the layer has no link for that tile matrix set, or when the link has no
	 * limits for the zoom identifier.
	 */
	public TileMatrixLimits getTileMatrixSetLimits(String identifier, String zoom) {
		TileMatrixSetLink tileMatrixSetLink = tileMatrixSetLinks.get(identifier);
		if (tileMatrixSetLink == null) {
			return null;
		}
		return tileMatrixSetLink.getTileMatrixLimits(zoom);
	}

	public Collection<String> getTileMatrixSetLinks() {
		// Returns the live key set, so it reflects links added later.
		return tileMatrixSetLinks.keySet();
	}

	/**
	 * @return the not yet filled resource URL template
	 */
	public String getTileResourceURL(String templateType) {
		return getTileResourceURLs.get(templateType);
	}

	/**
	 * Returns the timestamp of the snapshot this layer is in as indicated in the keywords.
	 * <p>
	 * Look for the keyword "timestamp:value". Use it's value as the timestamp. If there are more than one timestamp keywords found the last one is used. If no keyword to define the
	 * timestamp is found, 0 is returned.
	 *
	 * @return The timestamp found as long or 0 if there is no keyword for the timestamp defined
	 */
	public long getTimestamp() {

		long timestamp = 0;
		// Same rule as the priority: the last parseable timestamp keyword wins and 0 means none
		// was found.
		for (String keyword : keywords) {
			if (keyword.startsWith(TIMESTAMP_IDENT)) {
				try {
					timestamp = Long.valueOf(keyword.substring(TIMESTAMP_IDENT.length()));
				} catch (Exception ex) {
					LOG.warn("Could not parse value of offline raster layer timestamp.");
				}
			}
		}
		return timestamp;

	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @return the WGS84 bounding box
	 */
	public Envelope getWGS84BoundingBox() {
		return wgs84BoundingBox;
	}

	/**
	 * sets the identifier for the service
	 *
	 * @param identifier the identifier to use
	 */
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * sets the title for the service
	 *
	 * @param title the title to use
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * sets the WGS84 bounding box of the layer
	 *
	 * @param wgs84BoundingBox the WGS84 bounding box to use
	 */
	void setWGS84BoundingBox(Envelope wgs84BoundingBox) {
		this.wgs84BoundingBox = wgs84BoundingBox;
	}

}
