package unnamed;

/**
 * Handles one decoded message of a pigeon channel and answers through reply.
 */
public interface Handler {
  void invoke(Object message, PigeonReply reply);
}
