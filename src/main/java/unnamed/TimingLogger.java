/*
 * Logs one JSON line per channel call, splitting its elapsed time into phases taken from the
 * nanosecond timestamps in a CallTiming.
 */
package unnamed;

import android.util.Log;

import java.util.Map;

import org.json.JSONObject;

public final class TimingLogger {
  public final ThreadLocal inflightStart = new ThreadLocal<>();
  public final ThreadLocal inflight = new ThreadLocal<>();
  public final TimingCodec channel =
      new TimingCodec(this);

  public final void logTiming(CallTiming t) {
    long now = System.nanoTime();
    // Clears this thread's in-flight entry before logging.
    inflight.remove();
    long encodeUs = (t.encodeEnd - t.encodeStart) / 1000L;

    // Offsets from receipt in microseconds; each phase is the difference of two offsets.
    long decodedAt = (t.decodedNanos - t.receivedNanos) / 1000L;
    long handlerAt = (t.handlerEnd - t.receivedNanos) / 1000L;
    long workerQueueAt = (t.workerQueueEnd - t.receivedNanos) / 1000L;
    long operationAt = (t.operationEnd - t.receivedNanos) / 1000L;
    long mainQueueAt = (t.mainQueueEnd - t.receivedNanos) / 1000L;
    long totalUs = (now - t.receivedNanos) / 1000L;

    // Phases are differences of consecutive offsets, truncated to whole microseconds. With receipt
    // at 0, decode at 2,000 ns and handler end at 5,000 ns, decode_us is 2 and handler_us is 3.
    // reply_send_us is what remains of the total after the main queue and encoding.
    Map<String, Object> fields = MapUtils.mapOf(new KeyValue[] {
        new KeyValue("schema", 2),
        new KeyValue("method", t.method),
        new KeyValue("request", t.request),
        new KeyValue("worker_cpu_us", (t.workerEnd - t.workerStart) / 1000L),
        new KeyValue("decode_us", decodedAt),
        new KeyValue("handler_us", handlerAt - decodedAt),
        new KeyValue("worker_queue_us", workerQueueAt - handlerAt),
        new KeyValue("operation_us", operationAt - workerQueueAt),
        new KeyValue("main_queue_us", mainQueueAt - operationAt),
        new KeyValue("encode_us", encodeUs),
        new KeyValue("reply_send_us", totalUs - mainQueueAt - encodeUs),
        new KeyValue("total_us", totalUs)
    });

    // Written at info level under the flutter tag, prefixed by a fixed marker.
    Log.i("flutter", "BYTECODE_CHANNEL_TIMING: " + new JSONObject(fields));
  }
}
