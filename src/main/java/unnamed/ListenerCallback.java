/*
 * A callback that takes a Throwable cause through invoke.
 */
package unnamed;

public interface ListenerCallback {
  void invoke(Throwable cause);
}
