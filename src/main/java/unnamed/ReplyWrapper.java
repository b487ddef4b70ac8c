package unnamed;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * kind picks the role: 1 is the reply to ChannelMessenger.send and hands the decoded envelope to
 * the CallResult in target; 10 is the channel's incoming handler and runs the MessageHandler in
 * target, encoding what it answers.
 */
public final class ReplyWrapper implements MessageReply, BinaryMessageHandler {
  public final int kind;
  public final ChannelMessenger messenger;
  public final Object target;

  public ReplyWrapper(int kind, ChannelMessenger messenger, Object target) {
    this.kind = kind;
    this.messenger = messenger;
    this.target = target;
  }

  @Override
  public final void reply(ByteBuffer reply) {
    CallResult callback = (CallResult) this.target;
    try {
      // No reply means no handler on the other side.
      if (reply == null) {
        callback.notImplemented();
      } else {
        this.messenger.codec.decodeEnvelope(reply, callback);
      }
    } catch (RuntimeException e) {
      Log.e("MethodChannel#" + this.messenger.channelName, "Failed to handle method call result", e);
    }
  }

  @Override
  public final void onMessage(ByteBuffer message, final MessageReply reply) {
    final MessageCodec codec = this.messenger.codec;
    try {
      MethodCall call = codec.decodeMethodCall(message);
      ((MessageHandler) this.target).onMethodCall(call, new CallResult() {
        @Override
        public void success(Object result) {
          reply.reply(codec.encodeSuccessEnvelope(result));
        }

        @Override
        public void error(String code, String errorMessage, Object details) {
          reply.reply(codec.encodeErrorEnvelope(code, errorMessage, details));
        }

        @Override
        public void notImplemented() {
          reply.reply(null);
        }
      });
    } catch (RuntimeException e) {
      Log.e("MethodChannel#" + this.messenger.channelName, "Failed to handle method call", e);
      reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
    }
  }
}
