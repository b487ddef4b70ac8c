package unnamed;

import java.util.Map;

public final class MethodCall {
  public final String method;
  public final Object arguments;

  public MethodCall(Object arguments, String method) {
    this.method = method;
    this.arguments = arguments;
  }

  /**
   * The value under key when the arguments are a map, else null.
   */
  @SuppressWarnings("unchecked")
  public <T> T arg(String key) {
    return arguments instanceof Map ? (T) ((Map) arguments).get(key) : null;
  }
}
