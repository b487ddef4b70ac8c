package unnamed;

import java.io.File;

/**
 * One directory of a file walk; next gives its files one by one, then null.
 */
public abstract class WalkState {
  public final File directory;

  public WalkState(File directory) {
    this.directory = directory;
  }

  public abstract File next();
}
