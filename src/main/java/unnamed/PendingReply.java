package unnamed;

import java.util.Collections;

/**
 * The reply a picker answers once its activity result arrives (kind: 1 one document, 2 several, 0
 * a tree, as DocumentPickerHandler makes them).
 */
public final class PendingReply {
  public final PigeonReply reply;
  public final int kind;

  public PendingReply(PigeonReply reply, int kind) {
    this.reply = reply;
    this.kind = kind;
  }

  public final void success(Object value) {
    reply.reply(Collections.singletonList(value));
  }
}
