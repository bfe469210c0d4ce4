package app.zip;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.CipherOutputStream;
import net.lingala.zip4j.model.ZipModel;
import net.lingala.zip4j.model.ZipParameters;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;

public class DeflateOutputStream extends CipherOutputStream {
	
	
	protected Deflater deflater = new Deflater();
	
	private byte buffer[] = new byte[4096];
	
	/**
	 * set to true once the first deflated chunk (without the zlib header) has been written to the underlying stream.
	 */
	private boolean headerWritten = false;
	
	public DeflateOutputStream(OutputStream os, ZipModel options) {
		super(os, options);
	}
	
	@Override
	public void closeEntry() throws ZipException, IOException {
		// Method 8 is Deflate in the ZIP format; entries with other methods go to the parent
		// unchanged.
		if (zipParameters.getCompressionMethod() == 8) {
			if (!deflater.finished()) {

				deflater.finish();
				// Each pass writes one buffer of output until the deflater has emitted everything,
				// trailer included.
				while (!deflater.finished()) {
					drainDeflater();
				}

			}
			// Reset so the next entry's first chunk also has its zlib header stripped.
			headerWritten = false;
		}
		super.closeEntry();
	}
	
	@Override
	public void write(byte[] b, int offset, int length) throws IOException {
		if(zipParameters.getCompressionMethod() == 8)
		{
			deflater.setInput(b, offset, length);
			// Drains until all input from setInput is consumed, so the caller's array can be
			// reused after return.
			while (!deflater.needsInput()) {
				drainDeflater();
			}
		} else  //if not deflated
			super.write(b, offset, length);
	}
	
	private void drainDeflater() throws IOException {
		int len = deflater.deflate(buffer, 0, buffer.length);
		if (len > 0) {
			if (deflater.finished()) {
				// we have to take into account the ADLER32 checksum that is
				// appended at the very
				// end. We only write len - 4 bytes into the underlying stream.
				final int MAX_ZLIB_CRC_LEN = 4;
				if (len == MAX_ZLIB_CRC_LEN) {
					return;
				} else if (len < MAX_ZLIB_CRC_LEN) {
					// The trailer was split across chunks and some of it was already written. For
					// example, len 3 means 1 trailer byte went out earlier, so the recorded size
					// drops by 1.
					this.decrementCompressedFileSize(MAX_ZLIB_CRC_LEN - len);
					return;
				} else {
					len -= MAX_ZLIB_CRC_LEN;
				}
			}

			// Assumes the first non-empty chunk holds at least the two header bytes.
			if (!this.headerWritten) {
				// skip the 2-byte zlib header that Java adds to the
				// compressed data stream; a ZIP entry only holds
				// the deflated data.
				final int GZIP_HEADER_LEN = 2;
				super.write(buffer, GZIP_HEADER_LEN, len
						- GZIP_HEADER_LEN);

				this.headerWritten = true;
			} else {
				super.write(buffer, 0, len);
			}
		}
	}
		
	
	@Override
	public void finish() throws IOException, ZipException {
		super.finish();
	}
	
	/**
	 * Lets the ZipException below escape without being declared.
	 */
	@SneakyThrows
	@Override
	public void putNextEntry(File file, ZipParameters fileProps)
	{
		
		super.putNextEntry(file, fileProps);
		if(fileProps.getCompressionMethod()==8)
		{
			// Clears the state of the previous entry, including its finished flag.
			deflater.reset();
			// Levels outside 0 to 9 are rejected, except Deflater.DEFAULT_COMPRESSION (-1).
			if(fileProps.getCompressionLevel()<0||fileProps.getCompressionLevel()>9)
			{
					if(fileProps.getCompressionLevel()!=Deflater.DEFAULT_COMPRESSION)
						throw new ZipException("invalid compression level for " + "deflater. compression level should be in the range of 0-9");
			}
			deflater.setLevel(fileProps.getCompressionLevel());
		}
	}
	

}
