/*
 * Receives whether a key event was handled, its id and its times.
 */
package unnamed;

public interface KeySink {
  void dispatch(boolean handled, long id, Long downTime, long eventTime);
}
