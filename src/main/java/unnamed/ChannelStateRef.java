/*
 * Two shared marker tokens; ChannelIterator starts with pending and compares results with closed.
 */
package unnamed;

public final class ChannelStateRef {
  public static final StateToken pending = new StateToken("NO_RECEIVE_RESULT", 0);
  public static final StateToken closed = new StateToken("CHANNEL_CLOSED", 0);
}
