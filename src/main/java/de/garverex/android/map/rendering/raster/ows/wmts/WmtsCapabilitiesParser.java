/*
 * Reads a WMTS capabilities XML stream and builds a WmtsCapabilities object from it. The service
 * title and an optional "timestamp:" keyword come from ServiceIdentification. Each TileMatrixSet
 * under Contents is read, with its tile matrices, into a map keyed by identifier. Each Layer is
 * then read into a Layer object with its styles, formats, tile matrix set links, resource URL
 * templates and dimensions, and stored in a second map keyed by layer identifier. Both maps, the
 * title and the timestamp go into the result. Any failure while reading reaches the caller as an
 * IOException.
 */
package de.garverex.android.map.rendering.raster.ows.wmts;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ows.CapabilitiesParser;
import ows.Source;

import xml.ProjectXml;

import org.jdom2.Namespace;
import org.jdom2.Element;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.locationtech.jts.geom.Envelope;

/**
 * Supplies the WMTS-specific parse step for the shared CapabilitiesParser base.
 * WmtsSource.createParser returns an instance of this class.
 */
public class WmtsCapabilitiesParser extends CapabilitiesParser {

    private static Logger log = LoggerFactory.getLogger(WmtsCapabilitiesParser.class);

    @Override
    public WmtsCapabilities parse(Source source, InputStream capabilitiesStream) throws IOException {
        // Stays 0 unless a "timestamp:" keyword is found, so a document without one yields a
        // timestamp of 0.
        long timestamp = 0;
        try {
            Reader in = new InputStreamReader(capabilitiesStream);
            Element capabilitiesDocument = ProjectXml.parse(in).getRootElement();
            String title;
            // Element lookups are bound to the namespaces declared on the root element. WMTS
            // elements use the default (unprefixed) namespace, and OWS common elements such as
            // Identifier, Title and BoundingBox use the "ows" prefix.
            Namespace namespace = capabilitiesDocument.getNamespace("");
            Namespace namespaceowscommon = capabilitiesDocument.getNamespace("ows");
            Element serviceIdentificationElement = capabilitiesDocument.getChild("ServiceIdentification", namespaceowscommon);
            // If the document has no ServiceIdentification element, getChild returns null and this
            // line throws a NullPointerException, which the catch block turns into an IOException.
            title = serviceIdentificationElement.getChildText("Title", namespaceowscommon);
            Element keywordElement = serviceIdentificationElement.getChild("Keywords", namespaceowscommon);
            if (keywordElement != null) {
                for (Element keyword : keywordElement.getChildren("Keyword", namespaceowscommon)) {
                    String keywordText = keyword.getText();
                    // For a keyword "timestamp:1700000" the split gives ["timestamp", "1700000"]
                    // and the timestamp becomes 1700000. When several such keywords are present,
                    // the last one wins. A non-numeric value or an empty value after the colon
                    // throws, and the catch block wraps that exception.
                    if (StringUtils.startsWith(keywordText, "timestamp:")) {
                        String[] keywordParts = keywordText.split(":");
                        timestamp = Long.parseLong(keywordParts[1]);

                    }
                }
            }

            Element contentElement = capabilitiesDocument.getChild("Contents", namespace);
            Element tileMatrixSetElement;
            Map<String, TileMatrixSet> tileMatrixSets = new HashMap<>();
            // Tile matrix sets are read before the layers, so every set declared under Contents is
            // in the map by the time the layers' TileMatrixSetLinks are parsed.
            for (Iterator<Element> it = contentElement.getChildren("TileMatrixSet", namespace).iterator(); it.hasNext(); ) {
                tileMatrixSetElement = it.next();
                Element boundingBoxElement;
                String identifier = tileMatrixSetElement.getChildText("Identifier", namespaceowscommon);
                TileMatrixSet tileMatrixSet = new TileMatrixSet();
                tileMatrixSet.setIdentifier(identifier);
                tileMatrixSet.setSupportedCRS(tileMatrixSetElement.getChildText("SupportedCRS", namespaceowscommon));
                // Corners are "x y" pairs separated by single spaces. For example, LowerCorner
                // "5.0 47.0" and UpperCorner "15.0 55.0" produce Envelope(minx 5, maxx 15, miny
                // 47, maxy 55). The JTS Envelope constructor takes both x values first, then both
                // y values. If the bounding box is absent, the set's bounds are left unset.
                if ((boundingBoxElement = tileMatrixSetElement.getChild("BoundingBox", namespaceowscommon)) != null) {
                    String lowerCorner = boundingBoxElement.getChildText("LowerCorner", namespaceowscommon);
                    String upperCorner = boundingBoxElement.getChildText("UpperCorner", namespaceowscommon);
                    String[] lowerCornerParts = lowerCorner.split(" ");
                    String[] upperCornerParts = upperCorner.split(" ");
                    double minx = Double.parseDouble(lowerCornerParts[0]);
                    double maxx = Double.parseDouble(upperCornerParts[0]);
                    double miny = Double.parseDouble(lowerCornerParts[1]);
                    double maxy = Double.parseDouble(upperCornerParts[1]);
                    tileMatrixSet.setBounds(new Envelope(minx, maxx, miny, maxy));
                }
                // The set is stored before its matrices are added. This works because the map
                // holds the same object that is filled next. A repeated identifier replaces the
                // earlier set in the map.
                tileMatrixSets.put(identifier, tileMatrixSet);
                for (Element tileMatrixElement : tileMatrixSetElement.getChildren("TileMatrix", namespace)) {
                    // Each matrix is given a reference to its parent set and is also registered in
                    // that set through addTileMatrix.
                    TileMatrix tileMatrix = new TileMatrix(tileMatrixSet);
                    tileMatrix.setIdentifier(tileMatrixElement.getChildText("Identifier", namespaceowscommon));
                    // All numeric fields are required. A missing child yields null text, so
                    // parsing fails with a NumberFormatException and the whole parse is aborted.
                    // TopLeftCorner is kept as the raw string.
                    tileMatrix.setScaleDenominator(Double.parseDouble(tileMatrixElement.getChildText("ScaleDenominator", namespace)));
                    tileMatrix.setTileHeight(Integer.parseInt(tileMatrixElement.getChildText("TileHeight", namespace)));
                    tileMatrix.setTileWidth(Integer.parseInt(tileMatrixElement.getChildText("TileWidth", namespace)));
                    tileMatrix.setMatrixWidth(Integer.parseInt(tileMatrixElement.getChildText("MatrixWidth", namespace)));
                    tileMatrix.setMatrixHeight(Integer.parseInt(tileMatrixElement.getChildText("MatrixHeight", namespace)));
                    tileMatrix.setTopLeftCorner(tileMatrixElement.getChildText("TopLeftCorner", namespace));
                    tileMatrixSet.addTileMatrix(tileMatrix);
                }
            }

            // Layers are keyed by their ows:Identifier, so a later layer with the same identifier
            // overwrites an earlier one.
            Map<String, Layer> result = new HashMap<>();
            for (Iterator<Element> it = contentElement.getChildren("Layer", namespace).iterator(); it.hasNext(); ) {
                Element layer = it.next();
                Layer res = new Layer();
                res.setTitle(layer.getChildText("Title", namespaceowscommon));
                // the abstract is read but not used
                layer.getChildText("abstract", namespaceowscommon);

                // Set the identifier
                String ident = layer.getChildText("Identifier", namespaceowscommon);
                res.setIdentifier(ident);

                // Read the keywords (optional)
                Element keywordsElement = layer.getChild("Keywords", namespaceowscommon);
                if (keywordsElement != null) {
                    for (Iterator<Element> it2 = keywordsElement.getChildren("Keyword", namespaceowscommon).iterator(); it2.hasNext(); ) {
                        Element k = it2.next();
                        String s = k.getText();
                        res.addKeyword(s);
                    }
                }

                // Read WGS84BoundingBox
                Element wbb = layer.getChild("WGS84BoundingBox", namespaceowscommon);
                // Same corner parsing as for the TileMatrixSet bounding box, except that here the
                // corners are stored as the layer's WGS84 extent.
                if (wbb != null) {
                    String lowerCorner = wbb.getChildText("LowerCorner", namespaceowscommon);
                    String upperCorner = wbb.getChildText("UpperCorner", namespaceowscommon);
                    String[] lowerCornerParts = lowerCorner.split(" ");
                    String[] upperCornerParts = upperCorner.split(" ");
                    double minx = Double.parseDouble(lowerCornerParts[0]);
                    double maxx = Double.parseDouble(upperCornerParts[0]);
                    double miny = Double.parseDouble(lowerCornerParts[1]);
                    double maxy = Double.parseDouble(upperCornerParts[1]);
                    res.setWGS84BoundingBox(new Envelope(minx, maxx, miny, maxy));
                }

                // Read all formats;
                for (Element format : layer.getChildren("Format", namespace)) {
                    res.addFormat(format.getText());
                }

                // Read all InfoFormats;
                for (Element infoFormat : layer.getChildren("InfoFormat", namespace)) {
                    res.addInfoFormat(infoFormat.getText());
                }

                // Read styles
                List<Style> styleList = new LinkedList<>();
                for (Iterator<Element> it2 = layer.getChildren("Style", namespace).iterator(); it2.hasNext(); ) {
                    Element style = it2.next();
                    Style s = new Style();
                    // The default flag is only touched when the attribute is present.
                    // Boolean.parseBoolean treats "true" in any letter case as true and every
                    // other value as false.
                    if (style.getAttribute("isDefault") != null) {
                        s.setDefault(Boolean.parseBoolean(style.getAttributeValue("isDefault")));
                    }
                    s.setIdentifier(style.getChildText("Identifier", namespaceowscommon));
                    s.setTitle(style.getChildText("Title", namespaceowscommon));
                    Element legendUrl = style.getChild("LegendURL", namespace);
                    if (legendUrl != null) {
                        s.setLegendFormat(legendUrl.getAttributeValue("format"));
                        // The legend link is read from the href attribute in the namespace that
                        // the root element declares under the "xlink" prefix.
                        s.setLegendUrl(legendUrl.getAttributeValue("href", capabilitiesDocument.getNamespace("xlink")));
                    }
                    styleList.add(s);
                    res.addStyle(s);
                }

                //Read TileMatrixSetLinks
                for (Iterator<Element> it6 = layer.getChildren("TileMatrixSetLink", namespace).iterator(); it6.hasNext(); ) {
                    Element tileMatrixSetLink = it6.next();
                    TileMatrixSetLink tileMatrixSetLinkObj = new TileMatrixSetLink();
                    // The link refers to a TileMatrixSet by identifier. The identifier is stored
                    // as text and matched against the tileMatrixSets map elsewhere.
                    tileMatrixSetLinkObj.setIdentifier(tileMatrixSetLink.getChildText("TileMatrixSet", namespace));
                    Element tileMatrixSetLimitsElem = tileMatrixSetLink.getChild("TileMatrixSetLimits", namespace);
                    if (tileMatrixSetLimitsElem != null) {
                        for (Iterator<Element> it7 = tileMatrixSetLimitsElem.getChildren("TileMatrixLimits", namespace).iterator(); it7.hasNext(); ) {
                            Element tileMatrixLimits = it7.next();
                            String tileMatrixIdentifier = tileMatrixLimits.getChildText("TileMatrix", namespace);
                            String minTileRow = tileMatrixLimits.getChildText("MinTileRow", namespace);
                            String maxTileRow = tileMatrixLimits.getChildText("MaxTileRow", namespace);
                            String minTileCol = tileMatrixLimits.getChildText("MinTileCol", namespace);
                            String maxTileCol = tileMatrixLimits.getChildText("MaxTileCol", namespace);
                            TileMatrixLimits tileMatrixLimitsobj = new TileMatrixLimits();
                            tileMatrixLimitsobj.setIdentifier(tileMatrixIdentifier);
                            // All four limits must be present integers. Otherwise the parse fails
                            // as a whole, not just for this link.
                            tileMatrixLimitsobj.setMinTileRow(Integer.parseInt(minTileRow));
                            tileMatrixLimitsobj.setMaxTileRow(Integer.parseInt(maxTileRow));
                            tileMatrixLimitsobj.setMinTileCol(Integer.parseInt(minTileCol));
                            tileMatrixLimitsobj.setMaxTileCol(Integer.parseInt(maxTileCol));
                            tileMatrixSetLinkObj.addTileMatrixLimits(tileMatrixLimitsobj);
                        }
                    }
                    res.addTileMatrixSetLink(tileMatrixSetLinkObj);
                }

                // Read ResourceURLs
                for (Iterator<Element> it8 = layer.getChildren("ResourceURL", namespace).iterator(); it8.hasNext(); ) {
                    Element res8 = it8.next();
                    String resourceType = res8.getAttributeValue("resourceType");
                    String format = res8.getAttributeValue("format");
                    String template = res8.getAttributeValue("template");
                    // The check is case-sensitive and substring-based. A resourceType of "tile"
                    // goes to the GetTile templates and "FeatureInfo" goes to the GetFeatureInfo
                    // templates. Any other type is ignored. A ResourceURL without a resourceType
                    // attribute throws a NullPointerException.
                    if (resourceType.contains("tile")) {
                        res.addGetTileResourceURL(format, template);
                    } else if (resourceType.contains("FeatureInfo")) {
                        res.addGetFeatureInfoResourceURL(format, template);
                    }
                }

                // Read dimensions
                for (Iterator<Element> it9 = layer.getChildren("Dimension", namespace).iterator(); it9.hasNext(); ) {
                    Element res9 = it9.next();
                    String identifier9 = res9.getChildText("Identifier", namespaceowscommon);
                    String defaultValue = res9.getChildText("Default", namespace);
                    List<String> values = new ArrayList<>();
                    // Values keep their document order in the list that is passed to the
                    // Dimension.
                    for (Iterator<Element> it10 = res9.getChildren("Value", namespace).iterator(); it10.hasNext(); ) {
                        Element res10 = it10.next();
                        values.add(res10.getText());
                    }
                    Dimension dimension = new Dimension(identifier9, defaultValue, values);
                    res.addDimension(dimension);
                }
                result.put(ident, res);
            }

            // The source must be a WmtsSource, which is the case when this parser comes from
            // WmtsSource.createParser. Any other Source type fails the cast, and that failure is
            // wrapped below.
            WmtsCapabilities capabilities = new WmtsCapabilities((WmtsSource) source, title, result, tileMatrixSets, timestamp);
            return capabilities;
        } catch (Exception e) {
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new IOException(e.getMessage(), e);
        }
    }

}
