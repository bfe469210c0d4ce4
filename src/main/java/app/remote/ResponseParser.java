/*
 * Contract for turning an InputStream into a T, failing with LayerException.
 */
package app.remote;

import java.io.InputStream;

import app.layer.LayerException;

public interface ResponseParser<T> {
	T parse(InputStream reader) throws LayerException;
}
