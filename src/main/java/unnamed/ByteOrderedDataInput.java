package unnamed;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A byte stream that counts its position.
 */
public class ByteOrderedDataInput {
  public final InputStream source;
  public int position;

  public ByteOrderedDataInput(InputStream source) {
    this.source = source;
  }

  public ByteOrderedDataInput(byte[] bytes) {
    this(new ByteArrayInputStream(bytes));
  }

  /**
   * Skips n bytes; the stream ending first throws EOFException.
   */
  public final void advance(int n) throws IOException {
    int done = 0;
    while (done < n) {
      int skipped = (int) this.source.skip(n - done);
      if (skipped <= 0) {
        if (this.source.read() < 0) throw new EOFException("Reached EOF while skipping " + n + " bytes.");
        skipped = 1;
      }
      done += skipped;
    }
    this.position += done;
  }
}
