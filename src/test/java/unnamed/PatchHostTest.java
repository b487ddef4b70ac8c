/*
 * Drives the patch host plug-in as Dart would, through PluginHarness calls on channel selsario,
 * over one Robolectric app whose installed trust policy, files and preferences last across
 * simulated process starts. host installs a policy for one strategy, and restart swaps in a new
 * harness after clearing the static PatchManager cache, so each start reads back what the one
 * before stored. Envelopes from PatchFixtures are signed with a per-test key pair, written to
 * numbered cache files and applied by path. boot() stands for an engine start that takes the
 * payload and marks it booting. Replies are checked as whole maps.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.PatchFixtures.*;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import java.io.File;
import java.io.RandomAccessFile;
import java.security.KeyPair;
import java.util.*;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class PatchHostTest {
  /**
   * One application object for the whole test; its files, no-backup dir and shared preferences are
   * the storage every simulated process shares.
   */
  final Application app = RuntimeEnvironment.getApplication();
  /**
   * A fresh key pair per test, so envelopes from an earlier test never verify under this host's
   * policy.
   */
  KeyPair keys;
  /**
   * Harness of the current simulated process; replaced on each restart, so a call always reaches
   * the newest plug-in instance.
   */
  PluginHarness h;
  /**
   * Counter that names each written envelope file (p0, p1, ...), so an earlier file is never
   * overwritten.
   */
  int files;

  @Before
  public void newProcess() throws Exception {
    // PatchManager.cache is static and would otherwise hand this test a host built by an earlier
    // one.
    PatchManager.cache.clear();
    keys = keys();
  }

  @After
  public void endProcess() {
    PatchManager.cache.clear();
  }

  /**
   * Builds a HashMap from alternating key/value arguments; null values are kept, which the
   * expected reply maps need for fields such as error and message.
   */
  static Map<String, Object> map(Object... kv) {
    Map<String, Object> m = new HashMap<>();
    for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }

  /**
   * Installs a signed trust policy for the strategy, with FP and a host URL, then starts a process
   * over it.
   */
  void host(String strategy) throws Exception {
    installApp(app, trust(policy(strategy, keys), FP, "https://patches.example"));
    restart();
  }

  /** The next start: a new process over the same storage. */
  void restart() {
    // Without clearing, the new harness would reuse the cached host and its in-memory state
    // instead of reading storage again.
    PatchManager.cache.clear();
    h = new PluginHarness();
  }

  String file(byte[] bytes) throws Exception {
    // Writes the bytes to the next numbered file in the cache dir and gives its path, which
    // applyPatchFile takes.
    return write(new File(app.getCacheDir(), "p" + files++), bytes).getPath();
  }

  Object apply(byte[] envelope) throws Exception {
    return h.call("applyPatchFile", map("path", file(envelope)));
  }

  /**
   * Expected reply for a refused patch; the action key is added only when given, since Map.equals
   * needs the key sets to match exactly.
   */
  static Object failed(String error, String message, String action) {
    Map<String, Object> m = map("ok", false, "error", error, "message", message);
    if (action != null) m.put("action", action);
    return m;
  }

  /**
   * Expected reply of a patch that was accepted and published.
   */
  final Object published = map("ok", true, "error", null, "message", null, "action", "publish");

  /**
   * Asks for the boot payload under a fingerprint and base64 key; the reply is null when the host
   * refuses them or has nothing to boot.
   */
  Map<?, ?> boot(String fingerprint, String key) {
    return (Map<?, ?>) h.call("bootPayload", map("fingerprint", fingerprint, "publicKeyBase64", key));
  }

  /** bootPayload, then markBooting with its attempt; gives the attempt. */
  String boot() {
    // Each payload carries an attempt id, which markBooting must be given; true here means this
    // attempt had not been marked before.
    String attempt = (String) boot(FP, base64Key(keys)).get("attempt");
    assertEquals(true, h.call("markBooting", map("attempt", attempt)));
    return attempt;
  }

  Object diagnostic(String key) {
    return ((Map<?, ?>) h.call("lastBootDiagnostic", null)).get(key);
  }

  /**
   * parsePolicy must throw IllegalArgumentException whose message is exactly the given reason.
   */
  void rejects(String trustJson, String reason) {
    assertEquals(reason, assertThrows(IllegalArgumentException.class, () -> PatcherUtils.parsePolicy(trustJson)).getMessage());
  }

  @Test
  public void hostPolicyRules() throws Exception {
    // With no trust policy installed the host answers every query empty: no version, no target,
    // and markBooting is false.
    installApp(app, null);
    h = new PluginHarness();
    assertNull(h.call("currentVersion", null));
    assertNull(h.call("patchTarget", null));
    assertEquals(false, h.call("markBooting", map("attempt", "a")));
    // Each row is field, bad value, expected reason: a blank or spaced channel or flavor, a
    // version code with a leading zero or too large, a wrong ABI or strategy, a bad application
    // id, a key too short or with set padding bits, an unknown schema and an extra field.
    String[][] cases = {{"channel", "a b", "Channel/flavor"}, {"flavor", "", "Channel/flavor"},
        {"version_code", "07", "Version code"}, {"version_code", "2100000001", "Version code"},
        {"abi", "x86_64", "ABI/strategy"}, {"strategy", "dex", "ABI/strategy"}, {"application_id", "app", "Application"},
        {"fptc_key", "AAAA", "Host key encoding"}, {"fptc_key", "A".repeat(42) + "B=", "Host key encoding"},
        {"schema", "3", "Host policy fields"}, {"extra", "x", "Host policy fields"}};
    for (String[] c : cases) {
      // Starts from a valid so policy each time so only the one field differs.
      TreeMap<String, String> fields = policy("so", keys);
      fields.put(c[0], c[1]);
      rejects(trust(fields, FP, null), c[2]);
    }
    // The policy text must be byte-for-byte canonical; adding a space after each comma is enough
    // to refuse it.
    rejects(trust(canonical(policy("so", keys)).replace(",", ", "), FP, null), "Host policy canonical form");
    // The fingerprint is compared as written, so upper-case hex is refused.
    rejects(trust(policy("so", keys), FP.toUpperCase(), null), "Fingerprint");
    rejects(trust(policy("so", keys), FP, "ftp://x"), "Host URL");
    // A policy built without a key still parses, and its key is null.
    String good = trust(policy("so", null), FP, null);
    // Zeroing the 64-hex value before a closing quote leaves the text well formed but breaks the
    // policy hash.
    rejects(good.replaceAll("[0-9a-f]{64}\"", "0".repeat(64) + "\""), "Host policy hash");
    assertNull(PatcherUtils.parsePolicy(good).key);
    // Policies that parse but do not fit this app: another application id, another version code,
    // and an empty value that keeps the ABI while the device reports only x86_64.
    for (String[] c : new String[][] {{"application_id", "com.other.app"}, {"version_code", "8"}, {"abi", ""}}) {
      TreeMap<String, String> fields = policy("so", keys);
      fields.put(c[0], c[1].isEmpty() ? fields.get(c[0]) : c[1]);
      installApp(app, trust(fields, FP, null));
      if (c[1].isEmpty()) ShadowBuild.setSupportedAbis(new String[] {"x86_64"});
      // These fail only in readHostTrustPolicy, which checks the policy against the installed app
      // and device.
      assertEquals("Host policy target", assertThrows(IllegalArgumentException.class, () -> PatcherUtils.readHostTrustPolicy(app)).getMessage());
    }
  }

  @Test
  public void oneHostPerFilesDirAndStrategy() throws Exception {
    // A leftover selsario_auth tree with a file in it; starting the host removes the whole
    // directory.
    File auth = new File(app.getNoBackupFilesDir(), "selsario_auth/a");
    assertTrue(auth.mkdirs() && new File(auth, "b").createNewFile());
    host("bytecode");
    PatchManager shared = h.plugin.getHost();
    assertFalse(auth.getParentFile().exists());
    // A second harness over the same policy gets the very same host object from the cache.
    assertSame(shared, new PluginHarness().plugin.getHost());
    HostTrustPolicy so = PatcherUtils.parsePolicy(trust(policy("so", keys), FP, null));
    // One host per strategy: the so policy gets its own instance, and asking twice gives the same
    // one.
    assertNotSame(shared, PatcherUtils.getOrCreateInstance(app, so));
    assertSame(PatcherUtils.getOrCreateInstance(app, so), PatcherUtils.getOrCreateInstance(app, so));
  }

  @Test
  public void hostQueries() throws Exception {
    host("bytecode");
    assertNull(h.call("currentVersion", null));
    Map<?, ?> target = (Map<?, ?>) h.call("patchTarget", null);
    assertEquals(FP, ((Map<?, ?>) target.get("scope")).get("fingerprint"));
    // Before any patch the target is signed, has the policy scope and accepted sequence 0.
    assertEquals(map("scope", target.get("scope"), "signed", true, "acceptedSeq", 0L), target);
    assertEquals(VERSION_CODE, h.call("appVersionCode", null));
    assertEquals("arm64-v8a", h.call("deviceAbi", null));
    assertEquals("https://patches.example", h.call("hostUrl", null));
    // Reinstalling with an so policy and no URL changes what hostStrategy and hostUrl report.
    installApp(app, trust(policy("so", keys), FP, null));
    assertEquals("so", h.call("hostStrategy", null));
    assertNull(h.call("hostUrl", null));
    h.call("saveConfig", map("maxCrashCount", 0, "loaderFieldCandidates", List.of(" a ", "a", "")));
    // maxCrashCount 0 is stored as 1, and a list with blank and duplicate loader candidates is
    // accepted.
    assertEquals(1, app.getSharedPreferences("selsario_prefs", Context.MODE_PRIVATE).getInt("max_crash_count", 9));
    // bootPayload: a wrong fingerprint or key is refused and recorded; the attempt stays
    byte[] p3 = patch("bytecode", 3, FP, keys.getPrivate());
    assertEquals(published, apply(p3));
    // Rows: fingerprint with its first character set to 0, a key from another pair, and a key that
    // is not base64; each is refused, recorded as UNKNOWN, and the pending attempt is kept.
    for (String[] bad : new String[][] {{"0" + FP.substring(1), base64Key(keys)}, {FP, base64Key(keys())}, {FP, "-"}}) {
      assertNull(boot(bad[0], bad[1]));
      assertEquals("UNKNOWN", diagnostic("status"));
      assertEquals("Boot payload rejected: Bootstrap differs from immutable host", diagnostic("detail"));
    }
    // The right fingerprint and key still get the payload after the refusals above.
    assertNotNull(boot(FP, base64Key(keys)));
    assertEquals("3", h.call("currentVersion", null));
    // rollback drops the published patch and empties the bytecode storage directory.
    assertNull(h.call("rollback", null));
    assertNull(h.call("currentVersion", null));
    assertEquals(List.of(), Arrays.asList(new File(app.getFilesDir(), "selsario/bytecode").list()));
    File prefs = app.getSharedPreferencesPath("selsario_bytecode");
    // Turns the preferences file and its backup path into directories, after which rollback fails
    // with ROLLBACK_FAILED instead of succeeding.
    assertTrue(prefs.delete() && new File(prefs, "x").mkdirs() && new File(prefs + ".bak", "x").mkdirs());
    assertEquals("ROLLBACK_FAILED", h.call("selsario", "rollback", null).code);
  }

  @Test
  public void bytecodePublishBootWithdraw() throws Exception {
    host("bytecode");
    // Subscribes to selsario/events so progress of the next apply is recorded.
    h.listen();
    byte[] p3 = patch("bytecode", 3, FP, keys.getPrivate());
    // The first 146 bytes are what inspectPatch reads as the header, enough to judge freshness
    // without the payload.
    byte[] header = Arrays.copyOf(p3, 146);
    assertEquals(map("fresh", true, "action", "publish", "seq", 3L, "reason", null), h.call("inspectPatch", map("header", header)));
    assertEquals(published, apply(p3));
    long n = p3.length;
    // For an envelope already on disk, progress is one verifying and one finalizing event, each
    // with the full length received.
    assertEquals(List.of(map("phase", "verifying", "received", n, "total", n), map("phase", "finalizing", "received", n, "total", n)), h.events());
    assertEquals("3", h.call("currentVersion", null));
    // Once seq 3 is accepted the same header is no longer fresh, with a reason.
    assertEquals(map("fresh", false, "action", "publish", "seq", 3L, "reason", "Not newer than the accepted patch"), h.call("inspectPatch", map("header", header)));
    // An all-zero header is not recognised as a patch at all, so only fresh and reason come back.
    assertEquals(map("fresh", false, "reason", "Not a patch file"), h.call("inspectPatch", map("header", new byte[146])));
    assertEquals("Patch file of another host", ((Map<?, ?>) h.call("inspectPatch", map("header", patch("bytecode", 4, "ab".repeat(32), keys.getPrivate())))).get("reason"));

    Map<?, ?> payload = boot(FP, base64Key(keys));
    assertArrayEquals(p3, (byte[]) payload.get("envelopeBytes"));
    // Entries map a file name to an offset and length inside envelopeBytes; slicing p3 there gives
    // the fixture's module.bc content.
    List<?> range = (List<?>) ((Map<?, ?>) payload.get("entries")).get("module.bc");
    int at = (Integer) range.get(0);
    assertEquals("module.bc3", new String(p3, at, (Integer) range.get(1)));
    // A process gets its boot payload once; asking again returns null.
    assertNull(boot(FP, base64Key(keys)));
    String attempt = (String) payload.get("attempt");
    assertEquals(true, h.call("markBooting", map("attempt", attempt)));
    // An attempt can be marked booting once; the second call is false.
    assertEquals(false, h.call("markBooting", map("attempt", attempt)));
    assertEquals(1, ((Map<?, ?>) h.call("backgroundPayload", map("fingerprint", FP, "publicKeyBase64", base64Key(keys)))).get("transportVersion"));
    // lastBootDiagnostic waits for the boot in flight, which the engine's first frame ends
    new Thread(() -> {
      try { Thread.sleep(300); } catch (InterruptedException e) { throw new AssertionError(e); }
      h.renderer.displayFirstFrame();
    }).start();
    assertEquals("PATCHED", diagnostic("status"));

    // A withdrawal also needs a sequence above the accepted one: seq 3 is refused, seq 4 clears
    // the version and raises acceptedSeq to 4.
    assertEquals(failed("INVALID_ARGS", "Withdrawal is not newer than the accepted patch", "withdraw"), apply(withdraw(3, FP, keys.getPrivate())));
    assertEquals(map("ok", true, "error", null, "message", null, "action", "withdraw"), apply(withdraw(4, FP, keys.getPrivate())));
    assertNull(h.call("currentVersion", null));
    assertEquals(4L, ((Map<?, ?>) h.call("patchTarget", null)).get("acceptedSeq"));
  }

  @Test
  public void patchFileRefusals() throws Exception {
    host("bytecode");
    byte[] p = patch("bytecode", 3, FP, keys.getPrivate());
    // Byte 100 lies inside the 146-byte header and breaks the signature; a byte 30 from the end
    // lies in the payload and breaks only its hash.
    byte[] badSignature = p.clone(), badPayload = p.clone();
    badSignature[100] ^= 1;
    badPayload[p.length - 30] ^= 1;
    assertEquals(failed("SIGNATURE_INVALID", "Bad signature", null), apply(badSignature));
    assertEquals(failed("SIGNATURE_INVALID", "Payload hash", null), apply(badPayload));
    // Cutting one byte off the end is refused for size before the hash.
    assertEquals(failed("SIGNATURE_INVALID", "Payload size", null), apply(Arrays.copyOf(p, p.length - 1)));
    assertEquals(failed("SIGNATURE_INVALID", "Patch file of another host", null), apply(patch("bytecode", 3, "ab".repeat(32), keys.getPrivate())));
    // A valid envelope signed with another key fails as a bad signature.
    assertEquals(failed("SIGNATURE_INVALID", "Bad signature", null), apply(patch("bytecode", 3, FP, keys().getPrivate())));
    String large = file(new byte[0]);
    // setLength grows the empty file to 335,544,321 bytes without writing them; the host refuses
    // it as too large.
    try (RandomAccessFile f = new RandomAccessFile(large, "rw")) { f.setLength(335_544_321L); }
    assertEquals(failed("SIGNATURE_INVALID", "Patch too large", null), h.call("applyPatchFile", map("path", large)));
    // A path that does not exist yields IO_ERROR instead of a signature error.
    Map<?, ?> unreadable = (Map<?, ?>) h.call("applyPatchFile", map("path", large + "-missing"));
    assertEquals("IO_ERROR", unreadable.get("error"));
    // None of the refusals raised the accepted sequence, so the good envelope still publishes;
    // applying it again is not newer.
    assertEquals(published, apply(p));
    assertEquals(failed("INVALID_ARGS", "Patch is not newer than the accepted patch", "publish"), apply(p));
    assertEquals("3", h.call("currentVersion", null));
  }

  @Test
  public void soPublishBootAndChangedFiles() throws Exception {
    host("so");
    byte[] p2 = patch("so", 2, FP, keys.getPrivate());
    // A stale .pending directory in the so storage is removed by the next apply.
    File pending = new File(app.getFilesDir(), "selsario/so/x.pending");
    assertTrue(pending.mkdirs());
    assertEquals(published, apply(p2));
    assertFalse(pending.exists());
    // Rows of payload and reason: nine zero bytes with no manifest, a zip whose entry climbs out
    // with ../, and p2's own payload (after the 146-byte header) inside a seq 5 envelope, which
    // does not match.
    Object[][] broken = {{new byte[9], "Missing patch file patch_manifest.json"}, {zip(Map.of("../x", new byte[1])), "Archive path"},
        {Arrays.copyOfRange(p2, 146, p2.length), "Patch manifest does not match the envelope"}};
    for (Object[] b : broken) {
      // The raw call is used because these replies are errors, which call(method, args) would turn
      // into an AssertionError.
      PluginHarness.Reply r = h.call("selsario", "applyPatchFile", map("path", file(sign(build(FP, 5, (byte[]) b[0]), keys.getPrivate()))));
      assertEquals("PATCH_REJECTED " + b[1], r.code + " " + r.message);
    }
    // A published so patch is unpacked into a directory named by the hex SHA-256 of the whole
    // envelope.
    File dir = new File(app.getFilesDir(), "selsario/so/" + hex(sha256(p2)));
    assertTrue(new File(dir, "libapp.so").isFile());
    restart();
    Map<?, ?> payload = boot(FP, base64Key(keys));
    assertEquals("libapp", payload.get("kind"));
    // The so payload hands over asset bytes by path and font bytes by family.
    assertArrayEquals("asset".getBytes(), (byte[]) ((Map<?, ?>) payload.get("assets")).get("flutter_assets/a.txt"));
    assertArrayEquals("font".getBytes(), (byte[]) ((List<?>) ((Map<?, ?>) payload.get("fonts")).get("Sans")).get(0));
    assertNull(boot(FP, base64Key(keys)));
    assertEquals(true, h.call("markBooting", map("attempt", payload.get("attempt"))));
    h.call("reportBootSuccess", map("attempt", payload.get("attempt")));
    assertEquals("PATCHED", diagnostic("status"));
    Map<?, ?> background = (Map<?, ?>) h.call("backgroundPayload", map("fingerprint", FP, "publicKeyBase64", base64Key(keys)));
    assertEquals(map("transportVersion", 1, "kind", "libapp", "assets", background.get("assets"), "fonts", background.get("fonts")), background);
    // a stored asset changed: the quarantined candidate is dropped at once
    write(new File(dir, "assets/a.txt"), "other".getBytes());
    restart();
    assertNull(boot(FP, base64Key(keys)));
    assertEquals("DROPPED_QUARANTINED", diagnostic("status"));
    assertEquals(List.of("2:" + hex(sha256(p2))), h.call("blacklist", null));
    assertNull(h.call("currentVersion", null));
  }

  @Test
  public void dartBootErrors() throws Exception {
    host("bytecode");
    // With a limit of 2, the first Dart boot error is recorded with crashes 1 and nothing is
    // blacklisted; the second, in the next process, reaches the limit.
    h.call("saveConfig", map("maxCrashCount", 2));
    byte[] p3 = patch("bytecode", 3, FP, keys.getPrivate());
    apply(p3);
    h.call("reportDartBootError", map("attempt", boot(), "message", "boom"));
    assertEquals(map("status", "BYTECODE_BOOT_FAILED", "detail", "boom", "versionCode", 7, "version", "3", "crashes", 1), h.call("lastBootDiagnostic", null));
    assertEquals(List.of(), h.call("blacklist", null));
    restart();
    h.call("reportDartBootError", map("attempt", boot()));
    assertEquals("DROPPED_CRASH_LIMIT", diagnostic("status"));
    assertEquals(List.of("3:" + hex(sha256(p3))), h.call("blacklist", null));
    assertNull(h.call("currentVersion", null));
    // A blacklisted envelope is refused on apply until clearBlacklist, after which a newer seq 4
    // can be applied.
    assertEquals(failed("BLACKLISTED", "Bytecode candidate is blacklisted", "publish"), apply(p3));
    h.call("clearBlacklist", null);
    assertEquals(List.of(), h.call("blacklist", null));
    apply(patch("bytecode", 4, FP, keys.getPrivate()));
    restart();
    // A Dart error flagged quarantine drops the candidate at once without counting towards the
    // limit.
    h.call("reportDartBootError", map("attempt", boot(), "quarantine", true));
    assertEquals("DROPPED_QUARANTINED", diagnostic("status"));
  }

  @Test
  public void nextStartAfterCrash() throws Exception {
    ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
    // so records its attempt when the host resolves it at start, bytecode at markBooting
    for (String kind : new String[] {"bytecode", "so"}) {
      // Both strategies run in one test, so each round starts from pid 1 to avoid the exit records
      // added at the end of the round before.
      ShadowProcess.setPid(1); // a pid with no exit record from the round before
      host(kind);
      apply(patch(kind, 3, FP, keys.getPrivate()));
      restart();
      // Booting and marking without a success report, then starting again, counts as a crash here
      // and drops seq 3.
      boot();
      restart();
      assertNull(boot(FP, base64Key(keys)));
      assertEquals("DROPPED_CRASH_LIMIT", diagnostic("status"));
      assertNull(h.call("currentVersion", null));
      apply(patch(kind, 4, FP, keys.getPrivate()));
      restart();
      // seq 4 boots and reports success, so it is the patched version for the rounds below.
      h.call("reportBootSuccess", map("attempt", boot()));
      assertEquals("PATCHED", diagnostic("status"));
      // the exit record decides over the first-frame flag: a kill is no crash, a crash is one
      for (int reason : new int[] {10, 4}) {
        // Each round gets its own pid, so the exit record added after boot is matched to that
        // process at the next start.
        ShadowProcess.setPid(100 + reason);
        restart();
        boot();
        // Only the round with reason 4 shows the first frame, yet its exit record still counts as
        // a crash, while reason 10 without a frame does not.
        if (reason == 4) h.renderer.displayFirstFrame();
        shadowOf(am).addApplicationExitInfo(app.getPackageName(), 100 + reason, reason, 0);
      }
      restart();
      // After those two rounds the next start drops seq 4 for the crash limit.
      assertNull(boot(FP, base64Key(keys)));
      assertEquals("DROPPED_CRASH_LIMIT", diagnostic("status"));
    }
  }
}
