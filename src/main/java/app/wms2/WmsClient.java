/*
 * Builds WMS GetMap and GetFeatureInfo request URLs from mutable request state (size, layers,
 * bounding box, format, transparency, query pixel) and fetches map images over HTTP. The setters
 * change that state, and buildMapUrl and getFeatureInfoUrl read it, both using encodeLayers and
 * appendBbox. fetchImage sends the map URL through the service, buffers the body and decodes it
 * into a mutable Bitmap. The version taken from the service chooses the request keywords, CRS or
 * SRS, I/J or X/Y, and the axis order of the box.
 */
package app.wms2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

import org.slf4j.LoggerFactory;
import org.tinylog.Level;
import logging.Logger;
import geo.crs.Crs;
import geo.crs.CrsRegistry;
import geo.crs.Direction;
import app.task2.CancelToken;

public class WmsClient {

  private String version = "1.1.1";

  private final WmsClient2 service;

  /**
   * Requested size of the image and the pixel queried by GetFeatureInfo.
   */
  private int width, height, pixelX, pixelY;

  /** Bounding box */
  private WmsBounds bbox;

  /** Layers for WMS */
  private final List<String> layers;

  /** Subset of layers which are queryable */
  private List<String> queryableLayers;

  /**
   * If the server response is requested to be transparent
   */
  private boolean transparent;

  /* Requested image type */
  private String format;

  private static final org.slf4j.Logger LOG = LoggerFactory.getLogger(WmsClient.class);

  public WmsClient(final WmsClient2 service) throws IOException {
    this.service = service;
    this.width = 100;
    this.height = 100;
    this.layers = new ArrayList();
    // This is the root layer's own box, which may be null; in that case appendBbox adds neither
    // BBOX nor SRS/CRS until setBbox supplies one.
    this.bbox = service.getCapabilities().getRootLayer().getBoundingBox();
    this.transparent = false;
    this.format = null;
    this.version = service.getVersion();
  }

  private void appendBbox(Context ctx, /* in|out */ StringBuilder url) {
    // Nothing is appended when the bbox or its SRS is null, or when the SRS is the literal LatLon.
    if(this.bbox != null && this.bbox.getSrs()!=null && !this.bbox.getSrs().equals("LatLon")) {
      Crs crs = CrsRegistry.findCrs(ctx, this.bbox.getSrs());

      // Axis order is only applied for 1.3.0 with an EPSG code; every other case sends
      // minX,minY,maxX,maxY.
      if ("1.3.0".equals(this.version) && this.bbox.getSrs().toLowerCase().startsWith("epsg")) {
        // We need to follow axis ordering
        if (crs == null) {
          // assume east/north
          url.append("&BBOX=").append(this.bbox.getMinX()).append(",")
            .append(this.bbox.getMinY()).append(",").append(this.bbox.getMaxX()).append(",")
            .append(this.bbox.getMaxY());
        } else {
          // A CRS whose first axis is not east swaps the pairs: minX=5, minY=45, maxX=6, maxY=46
          // is sent as 45,5,46,6.
          if(crs.getXAxis() != Direction.EAST) {
            url.append("&BBOX=").append(this.bbox.getMinY()).append(",")
              .append(this.bbox.getMinX()).append(",").append(this.bbox.getMaxY()).append(",")
              .append(this.bbox.getMaxX());
          } else {
            url.append("&BBOX=").append(this.bbox.getMinX()).append(",")
              .append(this.bbox.getMinY()).append(",").append(this.bbox.getMaxX()).append(",")
              .append(this.bbox.getMaxY());
          }
        }
      } else {
        url.append("&BBOX=").append(this.bbox.getMinX()).append(",")
          .append(this.bbox.getMinY()).append(",").append(this.bbox.getMaxX()).append(",")
          .append(this.bbox.getMaxY());
      }

      // 1.3.0 names the parameter CRS, while earlier versions use SRS.
      if ("1.3.0".equals(this.version)) {
        url.append("&CRS=");
      } else {
      url.append("&SRS=");
      }
      url.append(this.bbox.getSrs());

    }
  }

  private String buildMapUrl(Context ctx) {
    String result;

    try {
      // These fallback keywords are used for any version other than 1.1.0, 1.1.1 and 1.3.0.
      String wmsVersion = "REQUEST=map&WMTVER=1.0";
      
      StringBuilder get = new StringBuilder();

      if ("1.1.0".equals(this.version)) {
        wmsVersion = "REQUEST=GetMap&SERVICE=WMS&VERSION=1.1.0";
      } else
        if ("1.1.1".equals(this.version)) {
          wmsVersion = "REQUEST=GetMap&SERVICE=WMS&VERSION=1.1.1";
        } else if ("1.3.0".equals(this.version)) {
          wmsVersion = "REQUEST=GetMap&SERVICE=WMS&VERSION=1.3.0";
      }

      // The base URL is appended as it stands, so it must already end where a query parameter can
      // start.
      get.append(this.service.getBaseUrl());
      get.append(wmsVersion);
      get.append("&WIDTH=").append(this.width);
      get.append("&HEIGHT=").append(this.height);
      get.append("&LAYERS=");
      get.append(encodeLayers(this.layers));

      // TRANSPARENT is left out for JPEG even when it is requested; a null format still allows it.
      if (this.transparent && !StringUtils.equals(format, "image/jpeg")) {
        get.append("&TRANSPARENT=TRUE");
      }

      if(this.format!=null) {
        get.append("&FORMAT=").append(this.format);
      }

      appendBbox(ctx, get);

      get.append("&STYLES=");
      result = get.toString();
    } catch (Exception e) {
      String message = e.getMessage();
      throw new RuntimeException(message);
    }

    return result;
  }

  private static String encodeLayers(List<String> layers) {
    List<String> encoded = new ArrayList<String>(layers.size());
    for(String layer : layers) {
      try {
        // URLEncoder already turns a literal plus into %2B, so each remaining plus is a space; for
        // example, "roads main" becomes roads%20main.
        layer = URLEncoder.encode(layer, "UTF-8").replaceAll("\\+", "%20");
      }
      catch(UnsupportedEncodingException ignored) { } // utf-8 supported
      encoded.add(layer);
    }
    // Names are joined with an encoded comma, so [a, b c] gives a%2Cb%20c, and an empty list gives
    // an empty string.
    return StringUtils.join(encoded.iterator(), "%2C");
  }

  public String getFeatureInfoUrl(Context ctx, String primaryLayer) {
    String result;

    try {
      String wmsVersion = "REQUEST=feature_info&WMTVER=1.0.0";
      
      StringBuilder fiUrl = new StringBuilder();

      if ("1.1.0".equals(this.version)) {
        wmsVersion = "REQUEST=GetFeatureInfo&SERVICE=WMS&VERSION=1.1.0";
      } else
        if ("1.1.1".equals(this.version)) {
          wmsVersion = "REQUEST=GetFeatureInfo&SERVICE=WMS&VERSION=1.1.1";
        } else if ("1.3.0".equals(this.version)) {
          wmsVersion = "REQUEST=GetFeatureInfo&SERVICE=WMS&VERSION=1.3.0";
        }

      fiUrl.append(this.service.getBaseUrl());
      fiUrl.append(wmsVersion);
      fiUrl.append("&WIDTH=").append(this.width);
      fiUrl.append("&HEIGHT=").append(this.height);
      fiUrl.append("&LAYERS=");
      fiUrl.append(encodeLayers(this.layers));

      if(this.format!=null) {
        fiUrl.append("&FORMAT=").append(this.format);
      }

      appendBbox(ctx, fiUrl);

      fiUrl.append("&QUERY_LAYERS=");
      // Only the given layer is queried, and it is encoded the same way as the LAYERS names.
      fiUrl.append(URLEncoder.encode(primaryLayer, "UTF-8").replaceAll("\\+", "%20"));

      // 1.3.0 names the query pixel I/J and earlier versions use X/Y; both values default to 0
      // until setPixelX and setPixelY are called.
      if ("1.3.0".equals(this.version)) {
        fiUrl.append("&I=").append(this.pixelX).append("&J=").append(this.pixelY);
      } else {
        fiUrl.append("&X=").append(this.pixelX).append("&Y=").append(this.pixelY);
      }

      // text/html is chosen if any advertised format matches it, ignoring case; otherwise
      // text/plain is requested.
      String[] infoFormats = service.getCapabilities().getFormats();
      String infoFormat = "text/plain";
      for (int i = 0; i < infoFormats.length; i++) {
        if (infoFormats[i].equalsIgnoreCase("text/html")) {
          infoFormat = "text/html";
        }
      }

      fiUrl.append("&INFO_FORMAT=").append(infoFormat);
      fiUrl.append("&STYLES=&FEATURE_COUNT=100");
      result = fiUrl.toString();
    } catch (Exception e) {
      String message = e.getMessage();
      throw new RuntimeException(message);
    }

    return result;
  }

  public Bitmap fetchImage(Context ctx, CancelToken cancelToken)
      throws IOException {

    Bitmap image;
    // With no layers, no request is sent and a blank ARGB_8888 bitmap of the requested size is
    // returned.
    if (this.layers.isEmpty()) {
      image = Bitmap.createBitmap(this.width, this.height, Config.ARGB_8888);
      return image;
    }

    String wmsUrl = buildMapUrl(ctx);

    Logger.log(
        Level.TRACE,
        getClass().getSimpleName() + " " + wmsUrl);
    HttpGet get = new HttpGet(wmsUrl);

    // Cancellation is checked before the request and after each buffered chunk, and a cancelled
    // fetch returns null.
    if (cancelToken != null && cancelToken.isCancelled()) {
      return null;
    }
    InputStream input = null;
    try {
      // Fetch no image (=returns null) if no layer has been
      // selected

      {
        // A single blank layer name also yields null without any request.
        if (this.getLayers().size() == 1 && this.getLayers().get(0).trim().length() == 0) {
          return null;

        }

        if (this.getLayers().isEmpty()) {
          return null;
        } else {
          long time = System.currentTimeMillis();
          HttpResponse response = this.service.execute(get);

          // A non-200 response drains the entity and returns null instead of throwing.
          if (response.getStatusLine().getStatusCode() != 200) {
            EntityUtils.consumeQuietly(response.getEntity());
            return null;
          } else {
            input = response.getEntity().getContent();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // The whole body is buffered in memory, read in 5120-byte chunks, before it is
            // decoded.
            byte[] buffer = new byte[5120];
            int read = 0;
            while ((read = input.read(buffer)) > 0) {
              baos.write(buffer, 0, read);
              if (cancelToken != null) {
                if (cancelToken.isCancelled()) {
                  input.close();
                  return null;
                }
              }
            }

            Options opts = new Options();
            // inMutable makes the decoded bitmap writable; decodeStream returns null for bytes it
            // cannot decode.
            opts.inMutable = true;
            Bitmap inputStream = BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()), null, opts);

            Logger.log(
                Level.TRACE,
                "WMS getImage - " + wmsUrl
                    + (System.currentTimeMillis() - time));

            return inputStream;
          }
        }
      }
    } catch (RuntimeException e) {
      Logger.log(
          Level.ERROR,
          "RuntimeException retrieving Image with URL: " + wmsUrl + ": "
              + e.getMessage());
      throw e;
    } catch (IOException e) {
      Logger.log(
          Level.ERROR,
          "IOException retrieving Image with URL: " + wmsUrl + ": "
              + e.getMessage());
      throw e;
    } finally {
      IOUtils.closeQuietly(input);
    }
  }

  /**
   * Unmodifiable list.
   */
  public List<String> getLayers() {
    // This is a read-only view of the final layers list, so it reflects later setLayers calls.
    return Collections.unmodifiableList(this.layers);
  }

  /**
   * @return List of layers that are available in the WMS and are queryable.
   */
  public List<String> getQueryableLayers() throws IOException {
    // An empty list is returned whenever the capabilities advertise no formats.
    if (this.service.getCapabilities().getFormats() == null || this.service.getCapabilities().getFormats().length == 0) {
      return new ArrayList<String>();
    }
    // The list is built once per layer set by looking up each name in the capabilities tree. Names
    // that are missing or not queryable are dropped, and the layer order is kept.
    if (this.queryableLayers == null) {
      this.queryableLayers = new ArrayList<String>();
      for (String layerName : this.layers) {
        WmsLayer layer = this.service.getCapabilities().findLayer(layerName);
        if (layer != null && layer.isQueryable()) {
          this.queryableLayers.add(layerName);
        }
      }
    }

    return Collections.unmodifiableList(this.queryableLayers);
  }

  public void setBbox(WmsBounds bbox) {
    this.bbox = bbox;
  }

  public void setFormat(String format) {
    this.format = format;
  }

  public void setSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public void setLayers(List<String> newLayers) {
    this.layers.clear();
    this.layers.addAll(newLayers);
    // Clearing the cache makes the next getQueryableLayers call rebuild it for the new names.
    this.queryableLayers = null;
  }

  public void setTransparent(boolean transparent) {
    this.transparent = transparent;
  }

  public void setPixelX(int pixelX) {
    this.pixelX = pixelX;
  }

  public void setPixelY(int pixelY) {
    this.pixelY = pixelY;
  }

}
