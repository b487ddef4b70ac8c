package unnamed;

import java.io.File;
import java.io.IOException;

public final class FileUtils {
  public static byte[] readBytes(File file) throws IOException {
    throw new UnsupportedOperationException("TODO");
  }

  public static boolean deleteRecursively(File root) {
    throw new UnsupportedOperationException("TODO");
  }
}
