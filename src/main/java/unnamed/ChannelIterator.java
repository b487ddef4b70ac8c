package unnamed;

public final class ChannelIterator {
  public final ValueChannel channel;
  public Object receiveResult = ChannelStateRef.pending;

  public ChannelIterator(ValueChannel channel) {
    this.channel = channel;
  }

  /**
   * Waits for the next value and leaves it in receiveResult. A normal close ends the iteration; a
   * close with a cause leaves the closed marker and returns true, so the caller rethrows the cause.
   */
  public boolean hasNext() throws InterruptedException {
    receiveResult = channel.receive();
    return receiveResult != ChannelStateRef.closed || channel.closeCause() != null;
  }
}
