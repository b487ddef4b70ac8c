package unnamed;

public abstract class CleanupBase extends LinkedNode {
  public static final long nextOffset = 0L;

  public CleanupBase(LinkedNode prev) {
  }

  public final Object getNext() {
    throw new UnsupportedOperationException("TODO");
  }

  public final void remove() {
    throw new UnsupportedOperationException("TODO");
  }
}
