package unnamed;

/**
 * A basic message channel: each message is decoded with the codec and handed to the handler with
 * its reply.
 */
public final class PigeonChannel {
  public final BinaryMessenger messenger;
  public final String name;
  public final FallbackCodec codec;
  public final int kind;

  public PigeonChannel(BinaryMessenger messenger, String name, FallbackCodec codec, int kind) {
    this.messenger = messenger;
    this.name = name;
    this.codec = codec;
    this.kind = kind;
  }

  public final void setHandler(Handler handler) {
    this.messenger.setMessageHandler(this.name, handler == null ? null
        : (message, reply) -> handler.invoke(this.codec.decodeMessage(message), new PigeonReply(this.codec, reply)));
  }
}
