/*
 * Writes a response body to a fixed target file and returns that same File as the parse result.
 * The caller keeps ownership of the input stream, while try-with-resources closes the output
 * stream even when the copy fails.
 */
package app.remote.io;

import app.layer.LayerException;
import app.remote.ResponseParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Copies a streamed response into the given file (its folder made when missing) and returns that file.
 */
public class FileInput implements ResponseParser<File> {

	private final File target;

	public FileInput(File target) {
		this.target = target;
	}

	@Override
	public File parse(InputStream in) throws LayerException {
		// the data dir (files/0) or a module dir may not exist before the first download
		target.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(target)) {
			IOUtils.copy(in, out);
			return target;
		} catch (IOException e) {
			// The IOException stays as the cause, and the message names the target path.
			throw new LayerException("could not write " + target + ": " + e.getMessage(), e);
		}
	}
}
