package unnamed;

public final class ReplyUtils {
  public static void replyError(PendingReply pending, Exception error) {
    throw new UnsupportedOperationException("TODO");
  }
}
