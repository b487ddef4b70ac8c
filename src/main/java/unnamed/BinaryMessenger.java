package unnamed;

import java.nio.ByteBuffer;

/**
 * The engine's binary messenger. The host hands it in; channels register their handlers on it and
 * send through it.
 */
public interface BinaryMessenger {
  void setMessageHandler(String channel, BinaryMessageHandler handler);

  void setMessageHandlerWithOptions(String channel, BinaryMessageHandler handler, Diagnostics options);

  void send(String channel, ByteBuffer message, MessageReply callback);
}
