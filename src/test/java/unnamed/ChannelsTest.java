/*
 * Robolectric tests for the plugin's method and event channels through a harness. They cover the
 * per-call timing log, ChannelMessenger sending and handling through a DartMessenger, the
 * single-use PlatformMessageReply, and the codec round trip. Replies are captured in
 * PluginHarness.Reply, which records the value, the error code and message, or notImplemented.
 */
package unnamed;

import static org.junit.Assert.*;

import io.flutter.embedding.engine.dart.DartMessenger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
  @Test
  public void attachRegistersAndDetachUndoes() {
    PluginHarness h = new PluginHarness();
    assertEquals("armeabi-v7a", h.call("deviceAbi", null));
    // An unknown method on the selsario channel answers notImplemented instead of an error.
    assertTrue(h.call("selsario", "nope", null).notImplemented);
    h.listen();
    h.plugin.emitProgress("verifying", 1, 2);
    // The progress counts arrive as Long (1L, 2L), so the map must be built with long literals to
    // compare equal.
    assertEquals(Arrays.asList(Map.of("phase", "verifying", "received", 1L, "total", 2L)), h.events());
    assertNull(h.call("selsario/events", "cancel", null).value);
    // Cancelling the event stream leaves the renderer listener registered; only detaching removes
    // it.
    assertEquals(1, h.renderer.listeners.size());
    h.plugin.onDetachedFromEngine(h.binding);
    assertTrue(h.messenger.handlers.isEmpty());
    assertTrue(h.renderer.listeners.isEmpty());
  }

  @Test
  public void timingIsLoggedForBootCallsOnly() throws Exception {
    PluginHarness h = new PluginHarness();
    // Clearing the log first ensures that lines left by earlier tests in the same process are not
    // counted.
    ShadowLog.clear();
    assertEquals(false, h.call("markBooting", Map.of("attempt", "a")));
    h.call("currentVersion", null);
    List<String> lines = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("flutter")) lines.add(item.msg);
    // Only markBooting writes a line; currentVersion writes none, so exactly one line exists.
    assertEquals(1, lines.size());
    // The line is a fixed prefix followed by JSON, so the prefix is cut off before parsing.
    JSONObject json = new JSONObject(lines.get(0).substring("BYTECODE_CHANNEL_TIMING: ".length()));
    assertEquals(2, json.getInt("schema"));
    assertEquals("markBooting", json.getString("method"));
    // Each timing phase must be present, since getLong throws when it is missing, and must be zero
    // or more.
    for (String phase : new String[] {"decode_us", "handler_us", "worker_queue_us", "operation_us", "main_queue_us", "encode_us", "total_us"}) {
      assertTrue(phase, json.getLong(phase) >= 0);
    }
  }

  @Test
  public void channelMessengerSendsAndHandles() {
    DartMessenger messenger = new DartMessenger(new io.flutter.embedding.engine.FlutterJNI());
    ChannelMessenger channel = new ChannelMessenger(messenger, "c");
    PluginHarness.Reply reply = new PluginHarness.Reply();
    channel.send("m", List.of(1), reply);
    DartMessenger.Sent sent = messenger.sent.get(0);
    // flip makes the written bytes readable from position 0 before decoding.
    MethodCall call = StandardCodecs.STANDARD.decodeMethodCall(sent.message.flip());
    assertEquals("m", call.method);
    assertEquals(List.of(1), call.arguments);
    // The same callback is fed three envelopes in turn: success, then error, then null, which the
    // reply reports as notImplemented.
    sent.callback.reply(StandardCodecs.STANDARD.encodeSuccessEnvelope("ok").flip());
    assertEquals("ok", reply.value);
    sent.callback.reply(StandardCodecs.STANDARD.encodeErrorEnvelope("E", "bad", null).flip());
    assertEquals("E", reply.code);
    assertEquals("bad", reply.message);
    sent.callback.reply(null);
    assertTrue(reply.notImplemented);

    // A handler that throws must still answer Dart, with an error envelope rather than no reply.
    channel.setMessageHandler((c, r) -> { throw new IllegalStateException("boom"); });
    messenger.handleMessageFromDart("c", StandardCodecs.STANDARD.encode(new MethodCall(null, "x")), 1);
    // The error reply is recorded under message id 1, the id passed with the incoming message, and
    // carries code "error" and the exception's message.
    StandardCodecs.STANDARD.decodeEnvelope(ByteBuffer.wrap(messenger.flutterJni.responses.get(1)), reply);
    assertEquals("error", reply.code);
    assertEquals("boom", reply.message);
    channel.setMessageHandler(null);
    // Setting a null handler removes the channel's entry from the messenger.
    assertFalse(messenger.handlers.containsKey("c"));
  }

  @Test
  public void platformReplyGoesOnce() {
    io.flutter.embedding.engine.FlutterJNI jni = new io.flutter.embedding.engine.FlutterJNI();
    // A null reply is still recorded, as a null entry under its id.
    new PlatformMessageReply(jni, 1).reply(null);
    assertTrue(jni.responses.containsKey(1));
    assertNull(jni.responses.get(1));
    PlatformMessageReply reply = new PlatformMessageReply(jni, 2);
    // The buffer has capacity 8, but only 2 bytes are written; the recorded reply is exactly {7,
    // 8}, so the length comes from the position, not the capacity.
    reply.reply(ByteBuffer.allocate(8).put(new byte[] {7, 8}));
    assertArrayEquals(new byte[] {7, 8}, jni.responses.get(2));
    // A second reply on the same object throws IllegalStateException.
    assertThrows(IllegalStateException.class, () -> reply.reply(null));
  }

  @Test
  public void standardCodecRoundTrips() {
    FallbackCodec codec = new FallbackCodec(0);
    Map<Object, Object> map = new HashMap<>();
    map.put("k", List.of(true, false));
    map.put(7L, null);
    // The 300 two-byte characters make a 600-byte UTF-8 string, and the later byte array holds
    // 70000 bytes, so sizes above 255 and above 65535 are both covered.
    List<Object> values = Arrays.asList(null, true, 3, Long.MAX_VALUE, 2.5, "é".repeat(300), map, new ArrayList<>(Arrays.asList(1, "x")));
    ByteBuffer encoded = codec.encodeMessage(values);
    List<?> decoded = (List<?>) codec.decodeMessage(encoded.flip());
    // List.equals compares elements with equals, so 3 must come back as an Integer and
    // Long.MAX_VALUE as a Long.
    assertEquals(values, decoded);
    assertArrayEquals(new byte[70000], (byte[]) codec.decodeMessage(codec.encodeMessage(new byte[70000]).flip()));
    // A lone type byte of 99 is not a known type and is rejected.
    assertThrows(IllegalArgumentException.class, () -> codec.decodeMessage(ByteBuffer.wrap(new byte[] {99})));
    assertThrows(IllegalArgumentException.class, () -> codec.encodeMessage(new Object()));

    PluginHarness.Reply reply = new PluginHarness.Reply();
    StandardCodecs.STANDARD.decodeEnvelope(StandardCodecs.STANDARD.encodeErrorEnvelope("C", null, List.of(1)).flip(), reply);
    assertEquals("C", reply.code);
    // An envelope that starts with byte 2 is neither success nor error and is rejected.
    assertThrows(IllegalArgumentException.class, () -> StandardCodecs.STANDARD.decodeEnvelope(ByteBuffer.wrap(new byte[] {2}), reply));
  }
}
