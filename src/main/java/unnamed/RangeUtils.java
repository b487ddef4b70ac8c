package unnamed;

public final class RangeUtils {
  /**
   * from inclusive, to exclusive.
   */
  public static IndexRange range(int from, int to) {
    return new IndexRange(from, to - 1);
  }
}
