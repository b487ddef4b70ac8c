package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowBuild;

/** Builds host APKs with their trust policy, and signed patch envelopes in PatchFormat. */
public final class PatchFixtures {
  public static final String FP = "5e".repeat(32);
  public static final long VERSION_CODE = 7;

  /** An Ed25519 key pair from the JDK. */
  public static KeyPair keys() throws Exception {
    return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
  }

  /** The raw 32-byte public key: the end of its X.509 encoding. */
  public static byte[] rawKey(KeyPair keys) {
    byte[] x509 = keys.getPublic().getEncoded();
    return Arrays.copyOfRange(x509, x509.length - 32, x509.length);
  }

  public static String base64Key(KeyPair keys) {
    return Base64.getEncoder().encodeToString(rawKey(keys));
  }

  /** The hashed policy fields for this app (version code 7, arm64-v8a); key null gives "-". */
  public static TreeMap<String, String> policy(String strategy, KeyPair keys) {
    TreeMap<String, String> f = new TreeMap<>();
    f.put("abi", "arm64-v8a");
    f.put("application_id", "org.robolectric.default");
    f.put("channel", "stable");
    f.put("flavor", "prod");
    f.put("fptc_key", keys == null ? "-" : base64Key(keys));
    f.put("schema", "2");
    f.put("strategy", strategy);
    f.put("version_code", String.valueOf(VERSION_CODE));
    return f;
  }

  /** The sorted, compact policy text parsePolicy accepts. */
  public static String canonical(Map<String, String> fields) {
    StringBuilder s = new StringBuilder("{");
    for (Map.Entry<String, String> e : new TreeMap<>(fields).entrySet()) {
      s.append(s.length() > 1 ? "," : "").append('"').append(e.getKey()).append("\":\"").append(e.getValue()).append('"');
    }
    return s.append('}').toString();
  }

  /** host-trust.json: the policy text, its SHA-256, the fingerprint and the url when not null. */
  public static String trust(String policyText, String fingerprint, String url) throws Exception {
    JSONObject o = new JSONObject().put("policy", policyText).put("policy_sha256", hex(sha256(policyText.getBytes(StandardCharsets.UTF_8))));
    return o.put("fingerprint", fingerprint).putOpt("url", url).toString();
  }

  public static String trust(Map<String, String> fields, String fingerprint, String url) throws Exception {
    return trust(canonical(fields), fingerprint, url);
  }

  /**
   * Installs the app's APK with assets/selsario/host-trust.json (none when trustJson is null),
   * version code 7 and ABI arm64-v8a.
   */
  public static void installApp(Application app, String trustJson) throws Exception {
    Map<String, byte[]> files = new LinkedHashMap<>();
    files.put("classes.dex", new byte[1]);
    if (trustJson != null) files.put("assets/selsario/host-trust.json", trustJson.getBytes(StandardCharsets.UTF_8));
    app.getApplicationInfo().sourceDir = write(new File(app.getCacheDir(), "base.apk"), zip(files)).getPath();
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(VERSION_CODE);
    ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
  }

  /**
   * A signed publish envelope: "bytecode" holds patch_manifest.json and module.bc; "so" holds
   * libapp.so, asset flutter_assets/a.txt (path assets/a.txt) and font family Sans (fonts/s.ttf).
   */
  public static byte[] patch(String strategy, long seq, String fingerprint, PrivateKey key) throws Exception {
    boolean so = strategy.equals("so");
    String codeFile = so ? "libapp.so" : "module.bc";
    byte[] code = (codeFile + seq).getBytes(StandardCharsets.UTF_8);
    JSONObject m = new JSONObject().put("fingerprint", fingerprint).put("seq", seq).put("kind", so ? "libapp" : "bytecode");
    m.put("code", new JSONObject().put("length", code.length).put("sha256", hex(sha256(code))));
    Map<String, byte[]> files = new LinkedHashMap<>();
    files.put(codeFile, code);
    if (so) {
      files.put("assets/a.txt", "asset".getBytes(StandardCharsets.UTF_8));
      files.put("fonts/s.ttf", "font".getBytes(StandardCharsets.UTF_8));
      m.append("assets", new JSONObject().put("key", "flutter_assets/a.txt").put("path", "assets/a.txt").put("sha256", hex(sha256(files.get("assets/a.txt")))));
      m.append("fonts", new JSONObject().put("family", "Sans").put("path", "fonts/s.ttf").put("sha256", hex(sha256(files.get("fonts/s.ttf")))));
    }
    files.put("patch_manifest.json", m.toString().getBytes(StandardCharsets.UTF_8));
    return sign(build(fingerprint, seq, zip(files)), key);
  }

  /** A signed withdraw envelope (payload size 0). */
  public static byte[] withdraw(long seq, String fingerprint, PrivateKey key) throws Exception {
    return sign(build(fingerprint, seq, new byte[0]), key);
  }

  /** An envelope for the payload with an empty signature; the signer fills bytes 82..145. */
  public static byte[] build(String hostId, long seq, byte[] payload) throws Exception {
    ByteBuffer buffer = ByteBuffer.allocate(PatchFormat.HEADER_SIZE + payload.length).put((byte) 'S').put((byte) 1);
    for (int i = 0; i < 64; i += 2) buffer.put((byte) Integer.parseInt(hostId.substring(i, i + 2), 16));
    buffer.putLong(seq).putLong(payload.length).put(sha256(payload));
    buffer.position(PatchFormat.HEADER_SIZE);
    return buffer.put(payload).array();
  }

  /** Signs the header with the JDK's Ed25519. */
  public static byte[] sign(byte[] envelope, PrivateKey key) throws Exception {
    Signature signer = Signature.getInstance("Ed25519");
    signer.initSign(key);
    signer.update(envelope, 0, PatchFormat.SIGNED_SIZE);
    System.arraycopy(signer.sign(), 0, envelope, PatchFormat.SIGNED_SIZE, 64);
    return envelope;
  }

  /** A ZIP of stored (uncompressed) entries, as the envelope carries. */
  public static byte[] zip(Map<String, byte[]> files) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(out)) {
      for (Map.Entry<String, byte[]> f : files.entrySet()) {
        ZipEntry e = new ZipEntry(f.getKey());
        CRC32 crc = new CRC32();
        crc.update(f.getValue());
        e.setMethod(ZipEntry.STORED);
        e.setSize(f.getValue().length);
        e.setCrc(crc.getValue());
        zip.putNextEntry(e);
        zip.write(f.getValue());
      }
    }
    return out.toByteArray();
  }

  public static File write(File file, byte[] bytes) throws Exception {
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(bytes);
    }
    return file;
  }

  public static byte[] sha256(byte[] bytes) throws Exception {
    return MessageDigest.getInstance("SHA-256").digest(bytes);
  }

  public static String hex(byte[] bytes) {
    StringBuilder s = new StringBuilder();
    for (byte b : bytes) s.append(String.format("%02x", b));
    return s.toString();
  }
}
