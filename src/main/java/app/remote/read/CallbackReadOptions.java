/*
 * Reads every feature of a feature stream, gzipped or not, into a list. It wraps the list in an
 * iterator together with the stream's schema, and passes that iterator to the optional import
 * handler before returning it. The handler and the caller share one iterator, so whatever the
 * handler consumes is gone for the caller.
 */
package app.remote.read;

import app.feature.FeatureIterator;
import app.feature.FeatureSchema;
import app.feature.io.FeatureInputStream;
import app.layer.LayerException;
import app.remote.ResponseParser;
import app.task2.CancelToken;

import de.garverex.android.feature.Feature;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads the features of a feature stream. The whole stream is read before parse returns, because
 * the response entity is consumed right after it; reading stops early when the token is
 * cancelled. An import handler set here gets the features through applyCursor.
 */
public class CallbackReadOptions implements ResponseParser<FeatureIterator> {

	private final CancelToken cancel;
	/**
	 * Optional; it only takes effect when it is set before parse runs.
	 */
	private ImportHandler importHandler;

	public CallbackReadOptions(CancelToken cancel) {
		this.cancel = cancel;
	}

	public void setImportHandler(ImportHandler importHandler) {
		this.importHandler = importHandler;
	}

	@Override
	public FeatureIterator parse(InputStream in) throws LayerException {
		final FeatureSchema schema;
		final List<Feature> features = new ArrayList<>();
		try {
			FeatureInputStream fin = new FeatureInputStream(FeatureTypeReader.open(in));
			schema = fin.getSchema();
			// A null token counts as never cancelled. The token is checked before each feature, so
			// a cancelled read returns the features read so far and raises no error.
			while ((cancel == null || !cancel.isCancelled()) && fin.hasNext()) {
				features.add(fin.readFeature());
			}
		} catch (IOException e) {
			throw new LayerException("could not read features: " + e.getMessage(), e);
		}
		FeatureIterator iterator = new FeatureIterator() {
			private final Iterator<Feature> it = features.iterator();

			@Override
			public FeatureSchema getSchema() {
				return schema;
			}

			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public Feature next() {
				return it.next();
			}

			@Override
			public void close() {
			}
		};
		if (importHandler != null) {
			importHandler.applyCursor(iterator, cancel);
		}
		return iterator;
	}
}
