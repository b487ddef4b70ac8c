/*
 * Takes a Throwable raised elsewhere through its one onError method.
 */
package unnamed;

public interface ExceptionHandler {
  void onError(Throwable error);
}
