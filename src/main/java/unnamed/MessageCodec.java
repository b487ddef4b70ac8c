package unnamed;

import java.nio.ByteBuffer;

/**
 * Method codec: method calls one way, success and error envelopes the other.
 */
public interface MessageCodec {
  ByteBuffer encode(MethodCall call);

  MethodCall decodeMethodCall(ByteBuffer message);

  ByteBuffer encodeSuccessEnvelope(Object result);

  ByteBuffer encodeErrorEnvelope(String code, String message, Object details);

  /**
   * Hands a success envelope's value to result.success and an error envelope to result.error.
   */
  void decodeEnvelope(ByteBuffer envelope, CallResult result);
}
