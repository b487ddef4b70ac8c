/*
 * Declares a single operation: subscribing a ListenerCallback, which returns a ListenerHandle.
 */
package unnamed;

public interface WsListenerRegistry {
  ListenerHandle subscribe(boolean replay, boolean immediate, ListenerCallback callback);
}
