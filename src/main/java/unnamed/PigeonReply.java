package unnamed;

/**
 * The reply to one pigeon message: encodes what it is given with the channel's codec and answers
 * the binary reply.
 */
public final class PigeonReply {
  public final FallbackCodec codec;
  public final MessageReply reply;

  public PigeonReply(FallbackCodec codec, MessageReply reply) {
    this.codec = codec;
    this.reply = reply;
  }

  public final void reply(Object value) {
    this.reply.reply(this.codec.encodeMessage(value));
  }
}
