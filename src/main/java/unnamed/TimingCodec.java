package unnamed;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * The standard method codec, stamping a CallTiming for each decoded call into the logger's
 * inflightStart and the encoding of a reply into the CallTiming the logger holds as inflight.
 */
public final class TimingCodec implements MessageCodec {
  public final TimingLogger logger;
  public final AtomicLong requests = new AtomicLong();

  public TimingCodec(TimingLogger logger) {
    this.logger = logger;
  }

  @Override
  public ByteBuffer encode(MethodCall call) {
    return StandardCodecs.STANDARD.encode(call);
  }

  @Override
  public MethodCall decodeMethodCall(ByteBuffer message) {
    CallTiming timing = new CallTiming();
    timing.receivedNanos = System.nanoTime();
    MethodCall call = StandardCodecs.STANDARD.decodeMethodCall(message);
    timing.decodedNanos = System.nanoTime();
    timing.method = call.method;
    timing.request = requests.incrementAndGet();
    logger.inflightStart.set(timing);
    return call;
  }

  @Override
  public ByteBuffer encodeSuccessEnvelope(Object result) {
    return stamped(() -> StandardCodecs.STANDARD.encodeSuccessEnvelope(result));
  }

  @Override
  public ByteBuffer encodeErrorEnvelope(String code, String message, Object details) {
    return stamped(() -> StandardCodecs.STANDARD.encodeErrorEnvelope(code, message, details));
  }

  /** Encodes a reply, stamping the encoding into the CallTiming that is replying, if any. */
  private ByteBuffer stamped(Supplier<ByteBuffer> encode) {
    CallTiming timing = (CallTiming) logger.inflight.get();
    if (timing != null) timing.encodeStart = System.nanoTime();
    ByteBuffer envelope = encode.get();
    if (timing != null) timing.encodeEnd = System.nanoTime();
    return envelope;
  }

  @Override
  public void decodeEnvelope(ByteBuffer envelope, CallResult result) {
    StandardCodecs.STANDARD.decodeEnvelope(envelope, result);
  }
}
