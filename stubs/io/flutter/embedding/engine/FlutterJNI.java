// Stand-in for the Flutter engine's FlutterJNI (the engine is not rebuilt here): it keeps the
// responses it is handed, by reply id, where the engine would pass them to Dart.
package io.flutter.embedding.engine;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class FlutterJNI {
  /** Response bytes by reply id; null for an empty response. */
  public final Map<Integer, byte[]> responses = new HashMap<>();

  public void invokePlatformMessageEmptyResponseCallback(int replyId) {
    responses.put(replyId, null);
  }

  public void invokePlatformMessageResponseCallback(int replyId, ByteBuffer message, int position) {
    byte[] bytes = new byte[position];
    ByteBuffer view = message.duplicate();
    view.position(0);
    view.get(bytes);
    responses.put(replyId, bytes);
  }
}
