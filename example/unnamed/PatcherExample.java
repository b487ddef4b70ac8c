/*
 * Drives the plug-in under Robolectric as host and Dart would. It installs an app with a signed
 * policy and attaches a harness, then sends a fixed sequence of calls on the selsario channel and
 * prints each reply or error. Each step depends on the ones before it: configure, inspect and
 * apply a patch, read the boot payload, mark the boot, show the first frame, then query
 * diagnostics, withdraw and roll back.
 */
package unnamed;

import android.app.Application;
import java.io.File;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: plays the host app (an APK with its host policy, the engine stand-in, the plug-in
 * attached) and Dart (calls on channel selsario, a listener on selsario/events), printing each
 * reply. Not part of the test run; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PatcherExample {
  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    KeyPair keys = PatchFixtures.keys();
    PatchFixtures.installApp(app, PatchFixtures.trust(PatchFixtures.policy("bytecode", keys), PatchFixtures.FP, "https://patches.invalid/app"));
    PluginHarness host = new PluginHarness();
    // Subscribes before any call, so the events printed after applyPatchFile include those sent by
    // the calls in between.
    host.listen();
    String key = PatchFixtures.base64Key(keys);
    byte[] patch = PatchFixtures.patch("bytecode", 1, PatchFixtures.FP, keys.getPrivate());
    File file = PatchFixtures.write(new File(app.getCacheDir(), "patch.fptc"), patch);
    // The withdrawal is built with 2, the same fingerprint and the same private key as the patch.
    File withdraw = PatchFixtures.write(new File(app.getCacheDir(), "withdraw.fptc"), PatchFixtures.withdraw(2, PatchFixtures.FP, keys.getPrivate()));

    call(host, "patchTarget", null);
    call(host, "saveConfig", Map.of("maxCrashCount", 2, "loaderFieldCandidates", Arrays.asList("loader"), "loaderFallbackHeuristic", true));
    // Only the first PatchFormat.HEADER_SIZE bytes are sent, so inspectPatch sees the header
    // alone.
    call(host, "inspectPatch", Map.of("header", Arrays.copyOf(patch, PatchFormat.HEADER_SIZE)));
    call(host, "applyPatchFile", Map.of("path", file.getPath()));
    for (Object event : host.events()) System.out.println("  event " + event);
    call(host, "currentVersion", null);
    Map<?, ?> payload = (Map<?, ?>) call(host, "bootPayload", Map.of("fingerprint", PatchFixtures.FP, "publicKeyBase64", key));
    // The attempt value from bootPayload is passed straight back, linking markBooting to that
    // payload.
    call(host, "markBooting", Map.of("attempt", payload.get("attempt")));
    System.out.println("engine: first frame");
    // The engine's first frame comes after markBooting and before the diagnostic query.
    host.renderer.displayFirstFrame();
    call(host, "lastBootDiagnostic", null);
    call(host, "blacklist", null);
    call(host, "applyPatchFile", Map.of("path", withdraw.getPath()));
    call(host, "rollback", null);
    call(host, "currentVersion", null);
  }

  /**
   * Returns reply.value in both outcomes, so a caller that casts it relies on the call succeeding.
   */
  private static Object call(PluginHarness host, String method, Map<String, ?> args) {
    PluginHarness.Reply reply = host.call("selsario", method, args);
    System.out.println(method + (args == null ? "" : " " + show(args)) + " -> "
        + (reply.code != null ? "error " + reply.code + ": " + reply.message : show(reply.value)));
    return reply.value;
  }

  /**
   * Byte arrays print as their length, e.g. <64 bytes>, and maps recurse into their values;
   * String.valueOf prints null as null.
   */
  private static String show(Object value) {
    if (value instanceof byte[]) return "<" + ((byte[]) value).length + " bytes>";
    if (value instanceof Map) {
      StringBuilder out = new StringBuilder("{");
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        // The separator is added only once out holds more than the opening brace.
        out.append(out.length() > 1 ? ", " : "").append(entry.getKey()).append('=').append(show(entry.getValue()));
      }
      return out.append('}').toString();
    }
    return String.valueOf(value);
  }
}
