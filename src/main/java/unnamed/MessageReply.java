package unnamed;

import java.nio.ByteBuffer;

/**
 * The answer to one binary message; null means the other side has no handler.
 */
public interface MessageReply {
  void reply(ByteBuffer reply);
}
