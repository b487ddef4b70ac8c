/*
 * Binds one channel name and codec to a BinaryMessenger, so callers can register a handler for
 * incoming messages or send method calls out through it.
 */
package unnamed;

import java.nio.ByteBuffer;

public final class ChannelMessenger {
  public final BinaryMessenger messenger;
  public final String channelName;
  public final MessageCodec codec;
  public final Diagnostics options;

  public ChannelMessenger(BinaryMessenger messenger, String name, MessageCodec codec, Diagnostics options) {
    this.messenger = messenger;
    this.channelName = name;
    this.codec = codec;
    this.options = options;
  }

  public ChannelMessenger(BinaryMessenger messenger, String name) {
    this(messenger, name, StandardCodecs.STANDARD, null);
  }

  public final void setMessageHandler(MessageHandler handler) {
    BinaryMessenger messageChannel = this.messenger;
    String name = this.channelName;
    Diagnostics options = this.options;
    // Non-null options select the registration call that takes options. The two-argument
    // constructor leaves options null, so it lands in the plain branch. A null handler is passed
    // on as null, not wrapped.
    if (options != null) {
      messageChannel.setMessageHandlerWithOptions(name, handler != null ? new ReplyWrapper(10, this, handler) : null, options);
    } else {
      messageChannel.setMessageHandler(name, handler != null ? new ReplyWrapper(10, this, handler) : null);
    }
  }

  public final void send(String method, Object args, CallResult callback) {
    BinaryMessenger messageChannel = this.messenger;
    String name = this.channelName;
    // Method name and arguments are encoded together as one MethodCall before sending; without a
    // callback, no reply wrapper is passed.
    ByteBuffer buffer = this.codec.encode(new MethodCall(args, method));
    ReplyWrapper reply = null;
    if (callback != null) {
      reply = new ReplyWrapper(1, this, callback);
    }
    messageChannel.send(name, buffer, reply);
  }
}
