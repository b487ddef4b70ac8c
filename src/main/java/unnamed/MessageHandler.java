/*
 * Answers a decoded MethodCall through the given CallResult.
 */
package unnamed;

public interface MessageHandler {
  void onMethodCall(MethodCall call, CallResult result);
}
