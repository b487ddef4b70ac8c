package unnamed;

/**
 * The outcome of one method call: a value, an error, or no such method.
 */
public interface CallResult {
  void success(Object result);

  void error(String code, String message, Object details);

  void notImplemented();
}
