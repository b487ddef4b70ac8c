package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import com.selsario.selsario.FlutterPatcherPlugin;
import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.embedding.engine.dart.DartMessenger;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.robolectric.RuntimeEnvironment;

/** The plug-in attached to the engine stand-in, called on its channels as Dart would. */
public final class PluginHarness {
  public final Application app = RuntimeEnvironment.getApplication();
  public final FlutterJNI jni = new FlutterJNI();
  public final DartMessenger messenger = new DartMessenger(jni);
  public final FlutterRenderer renderer = new FlutterRenderer();
  public final FlutterPatcherPlugin plugin = new FlutterPatcherPlugin();
  public final EngineBinding binding = new EngineBinding(app, messenger, renderer);
  private int nextReply;

  public PluginHarness() {
    if (app.getApplicationInfo().sourceDir == null) {
      // An installed app always has its APK; this one carries no host policy.
      try {
        File apk = File.createTempFile("app", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
          zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        }
        app.getApplicationInfo().sourceDir = apk.getPath();
      } catch (IOException e) {
        throw new AssertionError(e);
      }
    }
    plugin.onAttachedToEngine(binding);
  }

  /** One decoded reply: a value, an error, or no handler/method (notImplemented). */
  public static final class Reply implements CallResult {
    public Object value;
    public String code;
    public String message;
    public boolean notImplemented;

    @Override public void success(Object result) { value = result; }
    @Override public void error(String code, String message, Object details) { this.code = code; this.message = message; }
    @Override public void notImplemented() { notImplemented = true; }
  }

  /** Sends the raw message and idles the main looper until the engine has the response. */
  public byte[] send(String channel, ByteBuffer message) {
    int id = ++nextReply;
    messenger.handleMessageFromDart(channel, message, id);
    long deadline = System.currentTimeMillis() + 15000;
    while (!jni.responses.containsKey(id)) {
      if (System.currentTimeMillis() > deadline) throw new AssertionError("no reply on " + channel);
      shadowOf(Looper.getMainLooper()).idle();
      try { Thread.sleep(2); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
    return jni.responses.get(id);
  }

  public Reply call(String channel, String method, Object args) {
    byte[] bytes = send(channel, StandardCodecs.STANDARD.encode(new MethodCall(args, method)));
    Reply reply = new Reply();
    if (bytes == null) reply.notImplemented();
    else StandardCodecs.STANDARD.decodeEnvelope(ByteBuffer.wrap(bytes), reply);
    return reply;
  }

  /** A call on channel selsario that must succeed; gives its value. */
  public Object call(String method, Map<String, ?> args) {
    Reply reply = call("selsario", method, args);
    if (reply.code != null || reply.notImplemented) throw new AssertionError(method + ": " + reply.code + " " + reply.message);
    return reply.value;
  }

  /** Starts listening on selsario/events; the events sent since are decoded by events(). */
  public void listen() {
    call("selsario/events", "listen", null);
  }

  public List<Object> events() {
    shadowOf(Looper.getMainLooper()).idle();
    List<Object> out = new ArrayList<>();
    for (DartMessenger.Sent sent : messenger.sent) {
      if (!sent.channel.equals("selsario/events")) continue;
      Reply reply = new Reply();
      ByteBuffer copy = sent.message.duplicate();
      copy.flip();
      StandardCodecs.STANDARD.decodeEnvelope(copy, reply);
      out.add(reply.value);
    }
    return out;
  }
}
