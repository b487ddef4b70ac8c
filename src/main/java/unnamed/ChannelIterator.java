package unnamed;

public final class ChannelIterator {
  public final ValueChannel channel;
  public Object receiveResult = ChannelStateRef.pending;

  public ChannelIterator(ValueChannel channel) {
    this.channel = channel;
  }

  public boolean hasNext() {
    throw new UnsupportedOperationException("TODO");
  }
}
