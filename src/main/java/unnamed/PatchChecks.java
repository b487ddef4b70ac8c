package unnamed;

public final class PatchChecks {
  /**
   * A rejected argument or input.
   */
  public static void fail(String message) {
    throw new IllegalArgumentException(message);
  }
}
