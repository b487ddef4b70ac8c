package unnamed;

public final class SegmentFactory {
  public static final SegmentFactory instance = new SegmentFactory();

  public Object create(long id, CleanableReference prev) {
    throw new UnsupportedOperationException("TODO");
  }
}
