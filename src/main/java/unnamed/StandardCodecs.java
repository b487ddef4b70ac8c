/*
 * Encodes and decodes method calls and reply envelopes as consecutive FallbackCodec values in one
 * buffer, with a leading flag byte for envelopes. Decoding first sets little-endian order on the
 * buffer it is given. It also requires every byte to be consumed, so trailing data makes a call or
 * envelope corrupt. ReplyWrapper reaches these methods through MessageCodec, and TimingCodec
 * delegates to the shared instance.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The standard method codec. A call is the method name then the arguments; an envelope is 0 and
 * the value, or 1 and the error's code, message and details. Values go through a FallbackCodec.
 */
public final class StandardCodecs implements MessageCodec {
  /**
   * The shared instance backed by FallbackCodec(0), which TimingCodec delegates to.
   */
  public static final StandardCodecs STANDARD = new StandardCodecs(new FallbackCodec(0));
  public final FallbackCodec values;

  public StandardCodecs(FallbackCodec values) {
    this.values = values;
  }

  @Override
  public ByteBuffer encode(MethodCall call) {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    values.writeValue(stream, call.method);
    values.writeValue(stream, call.arguments);
    return FallbackCodec.toBuffer(stream);
  }

  @Override
  public MethodCall decodeMethodCall(ByteBuffer message) {
    // The order is set on the caller's buffer itself, so it stays little-endian after the method
    // returns.
    message.order(ByteOrder.LITTLE_ENDIAN);
    Object method = values.readValue(message);
    Object arguments = values.readValue(message);
    if (method instanceof String && !message.hasRemaining()) {
      // MethodCall's constructor takes the arguments before the method name.
      return new MethodCall(arguments, (String) method);
    }
    throw new IllegalArgumentException("Method call corrupted");
  }

  @Override
  public ByteBuffer encodeSuccessEnvelope(Object result) {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    // Flag byte 0 marks success, and decodeEnvelope reads it back first.
    stream.write(0);
    values.writeValue(stream, result);
    return FallbackCodec.toBuffer(stream);
  }

  @Override
  public ByteBuffer encodeErrorEnvelope(String code, String message, Object details) {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    stream.write(1);
    values.writeValue(stream, code);
    values.writeValue(stream, message);
    values.writeValue(stream, details);
    return FallbackCodec.toBuffer(stream);
  }

  @Override
  public void decodeEnvelope(ByteBuffer envelope, CallResult result) {
    envelope.order(ByteOrder.LITTLE_ENDIAN);
    // get() returns a signed byte. Any flag other than 0 or 1, such as 2, falls through to the
    // corruption error.
    int flag = envelope.get();
    if (flag == 0) {
      Object value = values.readValue(envelope);
      if (!envelope.hasRemaining()) {
        result.success(value);
        return;
      }
    } else if (flag == 1) {
      Object code = values.readValue(envelope);
      Object message = values.readValue(envelope);
      Object details = values.readValue(envelope);
      // An error needs a String code, the message may be null, and the details may be any value.
      if (code instanceof String && (message == null || message instanceof String) && !envelope.hasRemaining()) {
        result.error((String) code, (String) message, details);
        return;
      }
    }
    throw new IllegalArgumentException("Envelope corrupted");
  }
}
