/*
 * Source.load hands each parser its service and the response stream, and closes that stream
 * afterwards.
 */
package ows;

import java.io.IOException;
import java.io.InputStream;

import de.garverex.android.map.rendering.raster.ows.Capabilities;

/**
 * Reads the capabilities document of an OGC service.
 */
public abstract class CapabilitiesParser {
    public abstract Capabilities parse(Source source, InputStream in) throws IOException;
}
