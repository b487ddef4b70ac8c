/*
 * Wraps an input stream and counts the bytes consumed in position, through single reads, bulk
 * reads and advance.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A byte stream that counts its position.
 */
public class ByteOrderedDataInput extends InputStream {
  public final InputStream source;
  public int position;

  public ByteOrderedDataInput(InputStream source) {
    this.source = source;
  }

  public ByteOrderedDataInput(byte[] bytes) {
    this(new ByteArrayInputStream(bytes));
  }

  @Override
  public int read() throws IOException {
    int b = this.source.read();
    // End of stream (-1) leaves position unchanged.
    if (b >= 0) this.position++;
    return b;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    int n = this.source.read(b, off, len);
    // Only positive counts are added; -1 at end and 0 leave position as it was.
    if (n > 0) this.position += n;
    return n;
  }

  /**
   * Skips n bytes; the stream ending first throws EOFException.
   */
  public final void advance(int n) throws IOException {
    int done = 0;
    while (done < n) {
      int skipped = (int) this.source.skip(n - done);
      // skip may return 0 before the end, so one byte is read to tell a stall from EOF while the
      // loop still progresses.
      if (skipped <= 0) {
        if (this.source.read() < 0) throw new EOFException("Reached EOF while skipping " + n + " bytes.");
        skipped = 1;
      }
      done += skipped;
    }
    // Position grows only once all n bytes are passed; when EOF is thrown it stays unchanged.
    this.position += done;
  }
}
