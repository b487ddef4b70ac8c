package unnamed;

/**
 * Options a channel registers its handler with (its task queue), and the failed-state check.
 */
public final class Diagnostics {
  public static void diagnostic(String message) {
    throw new IllegalStateException(message);
  }
}
