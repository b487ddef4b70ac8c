package unnamed;

import java.util.ArrayDeque;

/**
 * An unbounded channel: values are received in the order sent; after close, the values already
 * sent are still received, then the closed marker.
 */
public final class ValueChannel {
  private final ArrayDeque<Object> values = new ArrayDeque<>();
  private boolean closed;
  private Throwable cause;

  public synchronized void send(Object value) {
    values.add(value);
    notifyAll();
  }

  /** Closes the channel; a non-null cause is what receivers see as the reason. */
  public synchronized void close(Throwable cause) {
    closed = true;
    this.cause = cause;
    notifyAll();
  }

  public synchronized Throwable closeCause() {
    return cause;
  }

  /** Waits for the next value; ChannelStateRef.closed once the channel is closed and drained. */
  public synchronized Object receive() throws InterruptedException {
    while (values.isEmpty() && !closed) wait();
    return values.isEmpty() ? ChannelStateRef.closed : values.poll();
  }
}
