/*
 * Writes tinylog entries to a file. Each entry is rendered with the inherited format pattern,
 * encoded in the configured charset, and handed to one byte writer. Flush and close also go
 * through that writer, which is created once in the constructor from the append, buffered and
 * writingthread properties.
 */
package de.garverex.android.logging;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Map;

import org.tinylog.core.LogEntry;

import org.tinylog.writers.AbstractFormatPatternWriter;
import org.tinylog.writers.raw.ByteArrayWriter;

public class MobileFileWriter extends AbstractFormatPatternWriter {

	private final Charset charset;

	private final ByteArrayWriter byteArrayWriter;

	
	public MobileFileWriter() throws IOException {

		// With no properties, every boolean option below is false.
		this(Collections.emptyMap());

	}
	
	public MobileFileWriter(final Map<String, String> properties) throws IOException {

		super(properties);
		final String file = getFileName();
		// A missing property parses as false, so by default the file is overwritten and writes are
		// not buffered.
		final boolean append = Boolean.parseBoolean(properties.get("append"));
		final boolean buffered = Boolean.parseBoolean(properties.get("buffered"));
		final boolean writingthread = Boolean.parseBoolean(properties.get("writingthread"));
		charset = getCharset();
		// The thread-safety argument is true unless writingthread is set, and the file is not
		// shared.
		byteArrayWriter = createByteArrayWriter(file, append, buffered, !writingthread, false, charset);
		if (file != null && !file.isEmpty()) {
			// make the log file name available as system property
			System.setProperty("user.log.file", file);
		}

	}

	@Override
	public void write(final LogEntry logEntry) throws IOException {

		String log = render(logEntry);
		byte[] logBytes = log.getBytes(charset);
		byteArrayWriter.write(logBytes, 0, logBytes.length);

	}

	@Override
	public void close() throws IOException {

		byteArrayWriter.close();

	}

	@Override
	public void flush() throws IOException {

		byteArrayWriter.flush();

	}

}
