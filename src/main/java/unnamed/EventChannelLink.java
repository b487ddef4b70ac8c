/*
 * Binds an EventStreamHandler to one channel name. Each incoming message is decoded as a method
 * call with the standard codec, and listen and cancel go to the handler, then get an empty success
 * reply. The sink passed on listen sends each event unrequested on the same channel, with no reply
 * callback.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * Event channel: answers Dart's listen and cancel calls on its channel and sends each event as a
 * success envelope.
 */
public final class EventChannelLink {
  public final BinaryMessenger messenger;
  public final String name;

  public EventChannelLink(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public final void setHandler(final EventStreamHandler handler) {
    // A null handler unregisters the channel instead of installing a wrapper.
    if (handler == null) {
      this.messenger.setMessageHandler(this.name, null);
      return;
    }
    this.messenger.setMessageHandler(this.name, new BinaryMessageHandler() {
      @Override
      public void onMessage(ByteBuffer message, MessageReply reply) {
        MessageCodec codec = StandardCodecs.STANDARD;
        MethodCall call = codec.decodeMethodCall(message);
        if (call.method.equals("listen")) {
          handler.onListen(call.arguments, event -> messenger.send(name, codec.encodeSuccessEnvelope(event), null));
        } else if (call.method.equals("cancel")) {
          handler.onCancel(call.arguments);
        } else {
          // Any other method gets a null reply, which tells the caller there is no handler, and
          // skips the success envelope.
          reply.reply(null);
          return;
        }
        reply.reply(codec.encodeSuccessEnvelope(null));
      }
    });
  }
}
