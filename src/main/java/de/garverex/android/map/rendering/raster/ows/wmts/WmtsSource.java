package de.garverex.android.map.rendering.raster.ows.wmts;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ows.CapabilitiesParser;
import ows.Source.SourceType;
import ows.Source;

import java.io.IOException;

/**
 * Source for a WMTS service, always requested as version "1.0.0".
 */
public class WmtsSource extends Source {

    private static final Logger log = LoggerFactory.getLogger(WmtsSource.class);

    /**
     * Creates a new instance with empty images disabled.
     *
     * @param url the service URL
     */
    public WmtsSource(String url, Context mContext) {
        this(url, mContext, false);
    }

    public WmtsSource(String url, Context mContext, boolean allowEmptyImages) {
        // The version string is fixed here; capabilities are parsed by WmtsCapabilitiesParser.
        super(url, "1.0.0", mContext, allowEmptyImages);
    }

    @Override
    public CapabilitiesParser createParser() {
        return new WmtsCapabilitiesParser();
    }

    @Override
    public SourceType getType() {
        return SourceType.WMTS;
    }

    /**
     * Creates a new GetTileRequest for this source.
     *
     * @return a new GetTileRequest for this source.
     */
    public GetTileRequest createRequest() {
        return new GetTileRequest(this);
    }

    /**
     * Loads and parses the capabilities, turning any IOException into an unchecked
     * RuntimeException so callers need not declare it.
     */
    public WmtsCapabilities loadCapabilities() {
        try {
            // The cast holds because createParser returns a WmtsCapabilitiesParser.
            return (WmtsCapabilities) super.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


}
