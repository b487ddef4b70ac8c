/*
 * Holds one immutable long id.
 */
package unnamed;

public final class KeyEntry {
  public final long id;

  public KeyEntry(long id) {
    this.id = id;
  }
}
