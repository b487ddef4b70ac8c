package unnamed;

public final class ValueChannel {
  public Throwable closeCause() {
    throw new UnsupportedOperationException("TODO");
  }
}
