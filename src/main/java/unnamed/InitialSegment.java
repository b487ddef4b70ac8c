package unnamed;

public final class InitialSegment extends CleanableReference {
  public InitialSegment(long id, LinkedNode prev, int pointers) {
    super(id, prev, pointers);
  }

  @Override
  public int getPointerBase() {
    throw new UnsupportedOperationException("TODO");
  }

  @Override
  public void cleanUpRange(int index, SlotContext context) {
    throw new UnsupportedOperationException("TODO");
  }
}
