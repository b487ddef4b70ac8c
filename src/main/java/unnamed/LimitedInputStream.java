package unnamed;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * The current entry of a ZipInputStream for a reader that closes what it reads: closing it leaves
 * the ZipInputStream open for the next entry.
 */
public final class LimitedInputStream extends FilterInputStream {
  public LimitedInputStream(InputStream in) {
    super(in);
  }

  @Override
  public void close() {
  }
}
