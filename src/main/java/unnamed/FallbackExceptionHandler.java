package unnamed;

public final class FallbackExceptionHandler {
  public static void handle(Releaser context, Throwable error) {
    throw new UnsupportedOperationException("TODO");
  }
}
