package unnamed;

import java.nio.ByteBuffer;

/**
 * Receives one binary message on a channel and answers it through reply.
 */
public interface BinaryMessageHandler {
  void onMessage(ByteBuffer message, MessageReply reply);
}
