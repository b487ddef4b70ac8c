package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;

public final class FileUtils {
  public static byte[] readBytes(File file) throws IOException {
    return Files.readAllBytes(file.toPath());
  }

  /**
   * Deletes root and everything under it, children before their directory: one FileWalker per
   * directory on a stack. True when nothing of it is left.
   */
  public static boolean deleteRecursively(File root) {
    ArrayDeque<FileWalker> stack = new ArrayDeque<>();
    stack.push(new FileWalker(root));
    boolean deleted = true;
    while (!stack.isEmpty()) {
      FileWalker walker = stack.peek();
      File next = walker.next();
      if (next == null) stack.pop();
      else if (next == walker.directory) deleted &= next.delete() || !next.exists();
      // A plain file gets a walker too: its listing fails, so it yields just the file.
      else stack.push(new FileWalker(next));
    }
    return deleted;
  }
}
