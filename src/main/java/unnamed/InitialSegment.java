package unnamed;

/**
 * A segment of CleanupLimits.SLOT_COUNT slots; it becomes cleanable once every slot is cleaned and
 * no pointer is held.
 */
public final class InitialSegment extends CleanableReference {
  public InitialSegment(long id, LinkedNode prev, int pointers) {
    super(id, prev, pointers);
  }

  @Override
  public int getPointerBase() {
    return CleanupLimits.SLOT_COUNT;
  }

  @Override
  public void cleanUpRange(int index, SlotContext context) {
    incrementPointers();
  }
}
