/*
 * Slots per segment; InitialSegment returns this as its pointer base.
 */
package unnamed;

public final class CleanupLimits {
  public static final int SLOT_COUNT = 16;
}
