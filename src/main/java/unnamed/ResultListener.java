package unnamed;

public final class ResultListener {
  public final PickerHost host;
  public final PendingReply pending;
  public final int kind;

  public ResultListener(PickerHost host, PendingReply pending, int kind) {
    this.host = host;
    this.pending = pending;
    this.kind = kind;
  }
}
