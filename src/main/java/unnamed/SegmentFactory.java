package unnamed;

public final class SegmentFactory {
  public static final SegmentFactory instance = new SegmentFactory();

  /** The segment that follows prev, with no pointers held. */
  public Object create(long id, CleanableReference prev) {
    return new InitialSegment(id, prev, 0);
  }
}
