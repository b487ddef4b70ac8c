/*
 * EventChannelLink calls onListen with an event sink and onCancel with the call arguments.
 */
package unnamed;

public interface EventStreamHandler {
  void onListen(Object arguments, ProgressSink events);

  void onCancel(Object arguments);
}
