package unnamed;

/**
 * Timestamps of one channel call in System.nanoTime, except workerStart and workerEnd, which are
 * the worker thread's CPU time.
 */
public final class CallTiming {
  public long receivedNanos;
  public long decodedNanos;
  public long handlerEnd;
  public long workerQueueEnd;
  public long workerStart;
  public long operationEnd;
  public long workerEnd;
  public long mainQueueEnd;
  public long encodeStart;
  public long encodeEnd;
  public String method;
  public long request;
}
