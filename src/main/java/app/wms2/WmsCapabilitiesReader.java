/*
 * Turns a WMS capabilities XML stream into a WmsCapabilities object for a WmsClient2 source. parse
 * picks one of three readers from the version string the source reports. Each reader gets the
 * service title, the map formats and the root Layer tree. The 1.1.x and 1.3.0 readers also collect
 * feature-info formats, and 1.3.0 adds the maximum image size. Layers are built recursively by
 * parseLayer, which hands bounding-box children to parseBoundingBox. Element lookups in the
 * readers use the root element's namespace, and any failure there reaches the caller as an
 * IOException.
 */
package app.wms2;

import org.jdom2.Namespace;
import org.jdom2.Attribute;
import org.jdom2.Element;

import de.garverex.android.map.rendering.raster.ows.Capabilities;

import ows.CapabilitiesParser;
import ows.Source;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import xml.ProjectXml;
import org.jdom2.Document;

public class WmsCapabilitiesReader extends CapabilitiesParser {

  private static Logger logger = LoggerFactory.getLogger(WmsCapabilitiesReader.class);
  
  /**
   * Used for any version other than 1.1.0, 1.1.1 and 1.3.0. Here the map formats are the element
   * names under Capability/Request/Map/Format rather than element text, and the feature-info
   * format list is always passed empty.
   */
  private Capabilities parseDefaultCapabilities(WmsClient2 client2, InputStream is) throws IOException {

  	try {
  	  String serviceTitle = "";
  	  List<String> mapFormats = new LinkedList<String>();

  	  Document reader = ProjectXml.parse(new InputStreamReader(is));

  	  Element element = reader.getRootElement();
  	  Namespace ns = element.getNamespace();

      // A missing Service or Title element surfaces here as a NullPointerException. It is reported
      // as an IOException pointing at a version mismatch instead of the generic wrap in the outer
      // catch.
      try {
      	Element elService = element.getChild("Service", ns);
      	Element nodeTitle = elService.getChild("Title", ns);
        serviceTitle = nodeTitle.getText();  
      } catch (Exception e) {
      	throw new IOException("Maybe wrong Capabilities Version! ", e);
      }
  	
  	  // Capability, Request, Map and Format must all exist; if one is absent the next getChild
  	  // call throws a NullPointerException, which the outer catch wraps.
  	  Element elCap = element.getChild("Capability", ns);
  	  Element elCapRequest = elCap.getChild("Request", ns);
  	  Element elCapMap = elCapRequest.getChild("Map", ns);
  	  Element elCapFormat = elCapMap.getChild("Format", ns);
		  List<Element> elCapFormatList = elCapFormat.getChildren();

	  	// the format names are the element names of the children
	  	for (Element el : elCapFormatList) {
		    mapFormats.add(el.getName());	  		
			}
	  	
		  // The root Layer is the first Layer child of Capability, and parseLayer reads the whole
		  // nested tree from it. Without one, parseLayer receives null and fails, which also ends
		  // as an IOException.
		  Element nodeLayer = element.getChild("Capability", ns).getChild("Layer", ns);
	  	WmsLayer rootLayer = parseLayer(nodeLayer);
  	
	  	return new WmsCapabilities(client2, serviceTitle, rootLayer, mapFormats, new LinkedList<String>());
 	
  	} catch (Exception e) {
      if (e instanceof IOException) {
      	throw (IOException) e;
      }
      else {
        throw new IOException(e.getMessage(), e);
      }    		
  	}

  }
  

  /**
   * Used for versions 1.1.0 and 1.1.1. Map formats are the text of each Format child of GetMap:
   * Format elements holding image/png and image/jpeg give the list [image/png, image/jpeg].
   */
  private Capabilities parseV11Capabilities(WmsClient2 client2, InputStream is) throws IOException {

  	try {
  	  String serviceTitle = "";
  	  List<String> mapFormats = new LinkedList<String>();
  	  List<String> featureInfoFormats = new LinkedList<String>();

  	  Document reader = ProjectXml.parse(new InputStreamReader(is));

  	  Element element = reader.getRootElement();
  	  Namespace ns = element.getNamespace();

      try {
      	Element elService = element.getChild("Service", ns);
      	Element nodeTitle = elService.getChild("Title", ns);
	      serviceTitle = nodeTitle.getText();
      } catch (Exception e) {
      	throw new IOException("Maybe wrong Capabilities Version! ", e);
      }
  	
  	  Element elCap = element.getChild("Capability", ns);
  	  Element elCapRequest = elCap.getChild("Request", ns);
  	  Element elCapMap = elCapRequest.getChild("GetMap", ns);
  	  
			List<Element> elCapFormatList = elCapMap.getChildren("Format", ns);

	  	for (Element el : elCapFormatList) {
		    mapFormats.add(el.getText());	  		
			}
	  	
  	  Element elCapFeatureInfo = elCapRequest.getChild("GetFeatureInfo", ns);
  	  // GetFeatureInfo is optional; without it the feature-info list stays empty.
  	  if (elCapFeatureInfo != null) {
  		  
  		  List<Element> elCapFormatFeatureInfos = elCapFeatureInfo.getChildren("Format", ns);
		  	for (Element el : elCapFormatFeatureInfos) {
		  		// Only text/html and text/plain are kept, compared ignoring case but stored as
		  		// written. So TEXT/HTML is kept as TEXT/HTML, while application/vnd.ogc.gml is
		  		// dropped.
		  		if (el.getText().equalsIgnoreCase("text/html") || el.getText().equalsIgnoreCase("text/plain"))
		  		featureInfoFormats.add(el.getText());
		    }
	    }
  	  
		  Element nodeLayer = element.getChild("Capability", ns).getChild("Layer", ns);
	  	WmsLayer rootLayer = parseLayer(nodeLayer);
  	
	  	return new WmsCapabilities(client2, serviceTitle, rootLayer, mapFormats, featureInfoFormats);
 	
  	} catch (Exception e) {
      if (e instanceof IOException) {
      	throw (IOException) e;
      }
      else {
        throw new IOException(e.getMessage(), e);
      }    		
  	}

  }


  /**
   * Used for version 1.3.0. It reads the same elements as the 1.1.x reader and also the optional
   * service size limits.
   */
  private Capabilities parseV13Capabilities(WmsClient2 client2, InputStream is) throws IOException {

  	try {
  	  String serviceTitle = "";
  	  List<String> mapFormats = new LinkedList<String>();
  	  List<String> featureInfoFormats = new LinkedList<String>();

  	  Document reader = ProjectXml.parse(new InputStreamReader(is));

  	  Element element = reader.getRootElement();
  	  Namespace ns = element.getNamespace();

      try {
      	Element elService = element.getChild("Service", ns);
      	Element nodeTitle = elService.getChild("Title", ns);
        serviceTitle = nodeTitle.getText();  
      } catch (Exception e) {
      	throw new IOException("Maybe wrong Capabilities Version! ", e);
      }

  	
  	  Element elCap = element.getChild("Capability", ns);
  	  Element elCapRequest = elCap.getChild("Request", ns);
  	  Element elCapMap = elCapRequest.getChild("GetMap", ns);
  	  
			List<Element> elCapFormatList = elCapMap.getChildren("Format", ns);

	  	for (Element el : elCapFormatList) {
		    mapFormats.add(el.getText());	  		
			}
	  	
  	  Element elCapFeatureInfo = elCapRequest.getChild("GetFeatureInfo", ns);
  	  if (elCapFeatureInfo != null) {
  		  
  		  List<Element> elCapFormatFeatureInfos = elCapFeatureInfo.getChildren("Format", ns);
		  	for (Element el : elCapFormatFeatureInfos) {
		  		if (el.getText().equalsIgnoreCase("text/html") || el.getText().equalsIgnoreCase("text/plain"))
		  		featureInfoFormats.add(el.getText());
		    }
	    }
  	  
		  Element nodeLayer = element.getChild("Capability", ns).getChild("Layer", ns);
	  	WmsLayer rootLayer = parseLayer(nodeLayer);

	  	// A missing MaxWidth or MaxHeight leaves -1 in the result. A non-integer value throws
	  	// NumberFormatException, which the outer catch turns into an IOException, so one bad limit
	  	// fails the whole parse.
	  	int maxWidth = -1;
	  	Element nodeMaxWidth = element.getChild("Service", ns).getChild("MaxWidth", ns);
	  	if (nodeMaxWidth != null) {
	  		maxWidth = Integer.parseInt(nodeMaxWidth.getText());
	  	}

	  	int maxHeight = -1;
	  	Element nodeMaxHeight = element.getChild("Service", ns).getChild("MaxHeight", ns);
	  	if (nodeMaxHeight != null) {
	  		maxHeight = Integer.parseInt(nodeMaxHeight.getText());
	  	}
	  	
	  	return new WmsCapabilities(client2, serviceTitle, rootLayer, mapFormats, featureInfoFormats, maxWidth, maxHeight);
 	
  	} catch (Exception e) {
      if (e instanceof IOException) {
      	throw (IOException) e;
      }
      else {
        throw new IOException(e.getMessage(), e);
      }    		
  	}

  }

  
	/**
	 * The cast requires the source to be a WmsClient2; any other Source type throws
	 * ClassCastException before reading starts. Versions are matched exactly, so "1.3" or "1.1"
	 * fall through to the default reader.
	 */
	@Override
	public Capabilities parse(Source capabilitiesRequest, InputStream is) throws IOException {
  	
  	WmsClient2 wmsClient = (WmsClient2) capabilitiesRequest;
  	
  	Capabilities capabilities = null;
  	
    if ("1.1.1".equals(capabilitiesRequest.getVersion()) ||
    	  "1.1.0".equals(capabilitiesRequest.getVersion())) {
    	capabilities = parseV11Capabilities(wmsClient, is);
    }
    else if ("1.3.0".equals(capabilitiesRequest.getVersion())) {
    	capabilities = parseV13Capabilities(wmsClient, is);
    }
    else {
    	capabilities = parseDefaultCapabilities(wmsClient, is);
    }
    
    return capabilities;
		
	}
  
  
	/**
	 * Reads a boundingbox node, there are two variants:
	 *
	 * LATLON:
	 * LatLonBoundingBox: minx, miny, maxx, maxy
	 * 
	 * LOCALBox:
	 * <BoundingBox SRS="srs identifier" minx, miny, maxx, maxy />
	 *
	 * @param node the bounding box element
	 */
	public WmsBounds parseBoundingBox(Element node) throws Exception {

	  // Any failure here is logged and rethrown as a plain Exception with the cause attached. That
	  // covers a missing coordinate attribute, a BoundingBox with neither SRS nor CRS, and an
	  // unparsable number.
	  try {
	  	String srsName = "";
	  	Namespace ns = node.getNamespace();

	  	// Element names are compared ignoring case. A BoundingBox takes its SRS attribute and
	  	// falls back to CRS; any other element name leaves srsName empty.
	  	if (node.getName().equalsIgnoreCase("LatLonBoundingBox")) {
	  		srsName = "LatLon";
	  	} else if (node.getName().equalsIgnoreCase("BoundingBox")) {
	  		Attribute attSRS = node.getAttribute("SRS");
	  		if (attSRS == null) {
	  			attSRS = node.getAttribute("CRS");
	  		}
	  		srsName = attSRS.getValue();
	  	}

	  	// The value inf, in any case, maps to an infinite bound: negative for the minimums and
	  	// positive for the maximums. So minx="inf" with maxx="inf" spans the whole axis.
	  	// Attributes are looked up without a namespace.
	  	double minX = node.getAttribute("minx").getValue().equalsIgnoreCase("inf") ? Double.NEGATIVE_INFINITY : Double
		        .parseDouble(node.getAttribute("minx").getValue());
	  	double minY = node.getAttribute("miny").getValue().equalsIgnoreCase("inf") ? Double.NEGATIVE_INFINITY : Double
		        .parseDouble(node.getAttribute("miny").getValue());
	  	double maxX = node.getAttribute("maxx").getValue().equalsIgnoreCase("inf") ? Double.POSITIVE_INFINITY : Double
	          .parseDouble(node.getAttribute("maxx").getValue());
	  	double maxY = node.getAttribute("maxy").getValue().equalsIgnoreCase("inf") ? Double.POSITIVE_INFINITY : Double
	          .parseDouble(node.getAttribute("maxy").getValue());
	  	
	  	return new WmsBounds(srsName, minX, minY, maxX, maxY);
	  	
	  } catch (Exception ex) {
		  logger.error("Error in boundingBoxFromNode", ex);
		  throw new Exception("Invalid BoundingBox element node: " + ex.toString(), ex);
	  }
	  
	}

	/**
	 * Reads a layer, aka a Capability Layer Node, together with its sub-layers.
	 * @param node the layer element
	 * @return a WmsLayer object
	 */
	public WmsLayer parseLayer(Element node) {

		// These lists reach WmsLayer empty when the element has no matching children.
		List<String> srs = new LinkedList<String>();
		List<WmsLayer> subordinateLayers = new LinkedList<WmsLayer>();
		ArrayList<WmsBounds> boundingBoxes = new ArrayList<WmsBounds>();
		Namespace ns = node.getNamespace();

		boolean queryable = false;
		Attribute attQueryable = node.getAttribute("queryable");
		// The layer counts as queryable only when the attribute is exactly "1"; "true" or "0"
		// leave it false.
		if (attQueryable != null && attQueryable.getValue().equals("1")) {
			  queryable = true;
		}
		
		String name = null, title = null;
		WmsBounds latLonBoundingBox = null;
		WmsBounds boundingBox = null;

		// Children are matched by local name, ignoring case and namespace. Each child has its own
		// try, so a bad child is logged and skipped while the rest are still read. For Name, Title
		// and the single-box fields, a later child overwrites an earlier one.
		for (Element tag : node.getChildren()) {
			try {
				if (tag.getName().equalsIgnoreCase("Name")) {
					name = tag.getText();
				} else if (tag.getName().equalsIgnoreCase("Title")) {
					title = tag.getText();
				} else if (tag.getName().equalsIgnoreCase("SRS") || tag.getName().equalsIgnoreCase("CRS")) {
					String nodeValue = tag.getText();
					// space delimited list of SRS strings
					while (nodeValue.length() > 0) {
						int spacepos = nodeValue.indexOf(' ');
						if (spacepos > 0) {
							srs.add(nodeValue.substring(0, spacepos));
							nodeValue = nodeValue.substring(spacepos + 1);
						} else {
							if (nodeValue.length() > 0) {
								srs.add(nodeValue);
								nodeValue = "";
							}
						}
					}
				}
				else if (tag.getName().equalsIgnoreCase("EX_GeographicBoundingBox")) {
			    // All four bound children must exist with numeric text, or the exception skips
			    // this child. The result has an empty SRS name and, unlike LatLonBoundingBox, is
			    // not added to boundingBoxes.
			    double minLon = Double.parseDouble(tag.getChild("westBoundLongitude", ns).getText());
			    double maxLon = Double.parseDouble(tag.getChild("eastBoundLongitude", ns).getText());
			    double minLat = Double.parseDouble(tag.getChild("southBoundLatitude", ns).getText());
			    double maxLat = Double.parseDouble(tag.getChild("northBoundLatitude", ns).getText());
			    latLonBoundingBox = new WmsBounds("", minLon, minLat, maxLon, maxLat);
			  }
				else if (tag.getName().equalsIgnoreCase("LatLonBoundingBox")) {
					latLonBoundingBox = parseBoundingBox(tag);
					boundingBoxes.add(latLonBoundingBox);
				} else if (tag.getName().equalsIgnoreCase("BoundingBox")) {
					// boundingBox keeps only the last BoundingBox child, while boundingBoxes keeps
					// every LatLonBoundingBox and BoundingBox in document order.
					boundingBox = parseBoundingBox(tag);
					boundingBoxes.add(boundingBox);
				} else if (tag.getName().equalsIgnoreCase("Layer")) {
					// Nested layers recurse. The nested call catches its own per-child failures,
					// so a sub-layer with bad children still yields a layer.
					subordinateLayers.add(parseLayer(tag));
				}
			} catch (Exception e) {
				logger.error("Exception caught in wmsLayerFromNode(): " + e.toString(), e);
			}
		}
		// A layer without a Name gets a placeholder, and a missing Title falls back to the name. A
		// layer with neither therefore has both set to the placeholder.
		if (name == null)
			name = "error - no name";
		if (title == null)
			title = name;

		WmsLayer wmsLayer = new WmsLayer(name, title, srs, subordinateLayers, boundingBox, latLonBoundingBox, boundingBoxes, queryable);
		return wmsLayer;
	}


	
}
