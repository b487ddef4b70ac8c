package unnamed;

import java.io.FilterInputStream;
import java.io.InputStream;

public final class LimitedInputStream extends FilterInputStream {
  public LimitedInputStream(InputStream in) {
    super(in);
    throw new UnsupportedOperationException("TODO");
  }
}
