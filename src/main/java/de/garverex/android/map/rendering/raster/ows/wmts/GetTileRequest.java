package de.garverex.android.map.rendering.raster.ows.wmts;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import ows.Source;
import services.ServiceRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.task2.CancelToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.apache.commons.collections4.map.CaseInsensitiveMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringSubstitutor;

/**
 * a OGC WMTS GetTile request instance
 */
@SuppressWarnings("synthetic-access")
public class GetTileRequest extends ServiceRequest {

	/** the logger for this class */
	private static final Logger LOG = LoggerFactory.getLogger(GetTileRequest.class);

	/** the name of the layer to request */
	private String layerName;

	/** the name of the style to request */
	private String styleName;

	/** the name of the format to request */
	private String format;

	/** the name of the used TileMatrixSet */
	private String tileMatrixSetName;

	/** the name of the used TileMatrix */
	private String tileMatrixName;

	/** the row of the tile to request */
	private int tileRow;

	/** the column of the tile to request */
	private int tileCol;

	/**
	 * constructor with service
	 *
	 * @param service the service to send the request to
	 */
	public GetTileRequest(Source service) {
		super(service, "GetTile");
	}

	/**
	 * encodes a string for use in a query URL
	 *
	 * @param string the string to encode
	 * @return the encoded string
	 * @throws UnsupportedEncodingException
	 */
	private String encode(String string) throws UnsupportedEncodingException {

		// URLEncoder encodes spaces as "+", so they are replaced with "%20" to keep them valid in
		// path segments of URL templates.
		return URLEncoder.encode(string, String.valueOf(StandardCharsets.UTF_8)).replace("+", "%20");

	}

	private static void putDimension(CaseInsensitiveMap<String, String> map, Dimension dim) {
		map.put(dim.getIdentifier(), dim.getValue());
	}

	@Override
	public String buildUrl() {

		try {

			WmtsCapabilities capabilities = getWmtsService().loadCapabilities();
			Layer layer = capabilities.getLayer(layerName);
			String template = layer.getTileResourceURL(format);
			// Without a resource URL template for the requested format, the request falls back to
			// a KVP query; a missing style becomes empty and a missing format becomes image/png.
			if (StringUtils.isEmpty(template)) {
				return super.buildUrl() + "&LAYER=" + encode(layerName) + "&STYLE=" + encode(StringUtils.defaultString(styleName, ""))
						+ "&FORMAT=" + encode(StringUtils.defaultString(format, "image/png")) + "&TILEMATRIXSET=" + encode(tileMatrixSetName)
						+ "&TILEMATRIX=" + encode(tileMatrixName) + "&TILEROW=" + tileRow + "&TILECOL=" + tileCol;
			} else {
				// Case insensitive keys let {tilerow} and {TileRow} in a template both match.
				CaseInsensitiveMap<String, String> values = new CaseInsensitiveMap<>();
				values.put("Style", encode(StringUtils.defaultString(styleName, "")));
				values.put("TileMatrixSet", encode(tileMatrixSetName));
				values.put("TileMatrix", encode(tileMatrixName));
				values.put("TileRow", Integer.toString(tileRow));
				values.put("TileCol", Integer.toString(tileCol));
				values.put("serverprefix", getWmtsService().getServerPrefix());
				Collection<Dimension> dimensions = layer.getDimensions();
				// Dimension values are added after the fixed keys, so a dimension named like one
				// of them overrides it.
				dimensions.forEach((d) -> putDimension(values, d));
				StringSubstitutor sub = new StringSubstitutor(values);
				sub.setVariablePrefix("{");
				sub.setVariableSuffix("}");
				return sub.replace(template); // replaces all {key} placeholders found in values
			}

		} catch (UnsupportedEncodingException ex) {
			LOG.error("error creating get tile request", ex);
		}
		// Reached only when encoding fails.
		return null;

	}

	/**
	 * retrieves a image for the defined tile
	 *
	 * @return the image
	 * @throws IOException if loading the image fails
	 */
	public byte[] getImageData(CancelToken cancelToken) throws IOException {

		String queryUrl = this.buildUrl();
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Query to WMTS - URL: '%s'", queryUrl));
		}

		HttpGet httpget = new HttpGet(queryUrl);

		InputStream responseInputStream = null;
		HttpResponse response = null;
		// Checked before any network call so that a cancelled request costs nothing.
		if (cancelToken != null && cancelToken.isCancelled()) {
			return null;
		}

		try {
			long start = System.currentTimeMillis();
			response = httpClient.execute(httpget);
			responseInputStream = response.getEntity().getContent();

			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != 200) {
				LOG.info(String.format("Bogus status %d when accessing '%s'", statusCode, httpget.getURI()));
				// A 404 returns null, while other error statuses still read the body and return
				// it.
				if (statusCode == 404) {
					return null;
				}
			}

			ByteArrayOutputStream resultBuffer = new ByteArrayOutputStream();
			byte buf[] = new byte[5120];
			int c;
			// The cancel token is checked after each 5120 byte chunk, so a cancellation aborts
			// partway through the download.
			while ((c = responseInputStream.read(buf)) > 0) {
				resultBuffer.write(buf, 0, c);
				if (cancelToken != null && cancelToken.isCancelled()) {
					responseInputStream.close();
					return null;
				}
			}

			LOG.debug(String.format("WMTS getImageData - '%s' - Time: %d ms", queryUrl, (System.currentTimeMillis() - start)));
			byte[] resultBytes = resultBuffer.toByteArray();

			return resultBytes;

		} catch (Throwable t) {
			// Every failure, including runtime errors, reaches the caller as an IOException that
			// names the URL.
			throw new IOException(String.format("Error retrieving Image '%s': %s", queryUrl, t.getMessage()), t);
		} finally {
			IOUtils.closeQuietly(responseInputStream);
			if (response != null) {
				// The entity is consumed in every case so the connection can be reused.
				EntityUtils.consumeQuietly(response.getEntity());
			}
		}

	}

	/**
	 * returns the WMTS service where the request is send to
	 */
	public WmtsSource getWmtsService() {
		// The cast fails unless the request was built with a WmtsSource.
		return (WmtsSource) super.getService();
	}

	/**
	 * sets the format to request
	 *
	 * @param format the format to request
	 */
	public void setFormat(String format) {
		this.format = format;
	}

	/**
	 * sets the layer name of the request
	 *
	 * @param layerName the layer name to request
	 */
	public void setLayerName(String layerName) {
		this.layerName = layerName;
	}

	/**
	 * sets the style name to request
	 *
	 * @param styleName the style name to request
	 */
	public void setStyleName(String styleName) {
		this.styleName = styleName;
	}

	/**
	 * sets the column of the tile to request
	 *
	 * @param tileCol the tile column
	 */
	public void setTileCol(int tileCol) {
		this.tileCol = tileCol;
	}

	/**
	 * sets the TileMatrix to request
	 *
	 * @param tileMatrixName the TileMatrix name to request
	 */
	public void setTileMatrixName(String tileMatrixName) {
		this.tileMatrixName = tileMatrixName;
	}

	/**
	 * sets the TileMatrixSet to request
	 *
	 * @param tileMatrixSetName the TileMatrixSet name to request
	 */
	public void setTileMatrixSetName(String tileMatrixSetName) {
		this.tileMatrixSetName = tileMatrixSetName;
	}

	/**
	 * sets the row of the tile to request
	 *
	 * @param tileRow the tile row
	 */
	public void setTileRow(int tileRow) {
		this.tileRow = tileRow;
	}

}
