package unnamed;

public final class PendingReply {
  public final ParsedArchive reply;
  public final int kind;

  public PendingReply(ParsedArchive reply, int kind) {
    this.reply = reply;
    this.kind = kind;
  }
}
