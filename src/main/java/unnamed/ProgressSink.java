package unnamed;

/**
 * Sends events to the Dart side of an event channel.
 */
public interface ProgressSink {
  void success(Object event);
}
