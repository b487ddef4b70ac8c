package unnamed;

public final class FallbackExceptionHandler {
  /** Hands the error to the current thread's uncaught exception handler. */
  public static void handle(Releaser context, Throwable error) {
    Thread thread = Thread.currentThread();
    thread.getUncaughtExceptionHandler().uncaughtException(thread, error);
  }
}
