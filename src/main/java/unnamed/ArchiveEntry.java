package unnamed;

/**
 * One archive entry's bytes: length bytes of data from offset.
 */
public final class ArchiveEntry {
  public final byte[] data;
  public final int offset;
  public final int length;

  public ArchiveEntry(byte[] data, int offset, int length) {
    this.data = data;
    this.offset = offset;
    this.length = length;
  }
}
