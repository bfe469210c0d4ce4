/*
 * Opens a feature stream, unzipping it when its first two bytes call for it, and returns only the
 * schema from its header. open is shared with CallbackReadOptions, which goes on to read the
 * features after the same header.
 */
package app.remote.read;

import app.feature.FeatureSchema;
import app.feature.io.FeatureInputStream;
import app.layer.LayerException;
import app.remote.ResponseParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Reads the schema from the header of a feature stream (get_feature_type).
 */
public class FeatureTypeReader implements ResponseParser<FeatureSchema> {

	@Override
	public FeatureSchema parse(InputStream in) throws LayerException {
		try {
			return new FeatureInputStream(open(in)).getSchema();
		} catch (IOException e) {
			throw new LayerException("could not read feature type: " + e.getMessage(), e);
		}
	}

	/** The stream as sent, unzipped when it starts with the gzip magic 0x1f 0x8b. */
	static InputStream open(InputStream in) throws IOException {
		BufferedInputStream buffered = new BufferedInputStream(in);
		// mark and reset let the decoder or parser read the two peeked bytes again. A stream
		// shorter than two bytes gives -1 and is returned unzipped.
		buffered.mark(2);
		int b1 = buffered.read();
		int b2 = buffered.read();
		buffered.reset();
		if (b1 == 0x1f && b2 == 0x8b) {
			return new GZIPInputStream(buffered);
		}
		return buffered;
	}
}
