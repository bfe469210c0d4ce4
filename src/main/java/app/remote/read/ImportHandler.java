/*
 * Receives a read's iterator and its cancel token; CallbackReadOptions may pass a null token.
 */
package app.remote.read;

import app.feature.FeatureIterator;
import app.task2.CancelToken;

/**
 * Receives the features of a server read while the response is handled (e.g. to copy them into the
 * local store).
 */
public interface ImportHandler {
	void applyCursor(FeatureIterator iterator, CancelToken cancel);
}
