package unnamed;

/**
 * A node of the lock-free segment list: next is the following node, the closed token once the
 * list is closed, or null at the tail.
 */
public abstract class CleanupBase extends LinkedNode {
  public static final long nextOffset;

  static {
    try {
      nextOffset = UnsafeAccess.unsafe.objectFieldOffset(CleanupBase.class.getDeclaredField("next"));
    } catch (NoSuchFieldException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  private volatile Object next;
  public volatile LinkedNode prev;

  public CleanupBase(LinkedNode prev) {
    this.prev = prev;
  }

  /** The following node; null at the tail or when the list is closed. */
  public final CleanupBase getNext() {
    Object next = this.next;
    return next instanceof CleanupBase ? (CleanupBase) next : null;
  }

  /** Unlinks this node from its neighbours. The tail stays, as it is the list's only end. */
  public final void remove() {
    CleanupBase next = getNext();
    if (next == null) return;
    LinkedNode prev = this.prev;
    next.prev = prev;
    if (prev != null) ((CleanupBase) prev).next = next;
  }
}
