/*
 * Passes every read through to the wrapped reader unchanged and keeps a copy of the first limit
 * characters, which getCapturedText returns.
 */
package app.remote;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * 
 *         Reader, der bis zu {@code limit} gelesene Zeichen mitschreibt. Wird hauptsächlich
 *         eingesetzt, um Ergebnistext zu puffern.
 */
public class CapturingReader
    extends FilterReader {
  private final StringBuffer buffer;
  private final int limit;

  public CapturingReader(
      Reader input,
      int limit) {
    super(input);
    // For a limit below 100 the buffer starts with exactly that capacity. Larger limits use the
    // default size and grow as needed.
    this.buffer =
        limit < 100 ? new StringBuffer(limit)
            : new StringBuffer();
    this.limit = limit;
  }

  @Override
  public int read()
      throws IOException {
    int val = super.read();
    if (val != -1 && this.buffer.length() < this.limit)
      this.buffer.append((char) val);
    return val;
  }

  @Override
  public int read(
      char[] cbuf,
      int off,
      int len)
      throws IOException {
    int numRead =
        super.read(cbuf, off, len);
    // The copy is capped at the room left. With limit 10, 8 already captured and 5 read, only 2
    // are appended. Once the buffer is full, nothing more is added.
    if (numRead > 0)
      this.buffer.append(
          cbuf,
          off,
          Math.min(
              numRead,
              this.limit
                  - this.buffer.length()));
    return numRead;
  }

  /** Puffer */
  public String getCapturedText() {
    return this.buffer.toString();
  }
}
