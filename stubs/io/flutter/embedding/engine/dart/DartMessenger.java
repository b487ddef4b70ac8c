// Stand-in for the Flutter engine's messenger (the engine is not rebuilt here): it keeps the
// handlers registered per channel, delivers a message from Dart to its handler with a
// PlatformMessageReply over the FlutterJNI stand-in, and keeps what the platform sends to Dart.
package io.flutter.embedding.engine.dart;

import io.flutter.embedding.engine.FlutterJNI;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import unnamed.BinaryMessageHandler;
import unnamed.BinaryMessenger;
import unnamed.Diagnostics;
import unnamed.MessageReply;
import unnamed.PlatformMessageReply;

public class DartMessenger implements BinaryMessenger {
  /** One message the platform sent to Dart, with the callback waiting for Dart's answer. */
  public static final class Sent {
    public final String channel;
    public final ByteBuffer message;
    public final MessageReply callback;

    Sent(String channel, ByteBuffer message, MessageReply callback) {
      this.channel = channel;
      this.message = message;
      this.callback = callback;
    }
  }

  public final FlutterJNI flutterJni;
  public final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
  public final List<Sent> sent = new CopyOnWriteArrayList<>();

  public DartMessenger(FlutterJNI flutterJni) {
    this.flutterJni = flutterJni;
  }

  @Override
  public void setMessageHandler(String channel, BinaryMessageHandler handler) {
    if (handler == null) handlers.remove(channel);
    else handlers.put(channel, handler);
  }

  @Override
  public void setMessageHandlerWithOptions(String channel, BinaryMessageHandler handler, Diagnostics options) {
    setMessageHandler(channel, handler);
  }

  @Override
  public void send(String channel, ByteBuffer message, MessageReply callback) {
    sent.add(new Sent(channel, message, callback));
  }

  /** A platform message from Dart; with no handler the engine answers it empty. */
  public void handleMessageFromDart(String channel, ByteBuffer message, int replyId) {
    BinaryMessageHandler handler = handlers.get(channel);
    if (handler == null) {
      flutterJni.invokePlatformMessageEmptyResponseCallback(replyId);
      return;
    }
    message.position(0);
    handler.onMessage(message, new PlatformMessageReply(flutterJni, replyId));
  }
}
