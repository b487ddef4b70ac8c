package unnamed;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.provider.DocumentsContract;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.embedding.engine.dart.DartMessenger;
import java.io.File;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PigeonChannelsTest {
  /**
   * Channel name prefix for WebView methods; the method name is appended.
   */
  static final String W = "dev.flutter.pigeon.webview_flutter_android.WebView.";
  final FlutterJNI jni = new FlutterJNI();
  final DartMessenger m = new DartMessenger(jni);
  final WebViewInstance api = new WebViewInstance(RuntimeEnvironment.getApplication());
  final WebViewInstance.Registrar reg = api.registrar;
  /**
   * Reassigned to the registrar's codec where messages carry types this one cannot encode.
   */
  FallbackCodec codec = new FallbackCodec(0);
  /**
   * Reply id of the last send; each send takes the next one so responses never collide.
   */
  int id;

  /**
   * Gives the reply if the handler answered synchronously, else null until it answers later.
   */
  List<?> send(String channel, Object... args) {
    m.handleMessageFromDart(channel, codec.encodeMessage(Arrays.asList(args)), ++id);
    return reply(id);
  }

  List<?> reply(int id) {
    byte[] r = jni.responses.get(id);
    // null both when no response has arrived and when the response was empty.
    return r == null ? null : (List<?>) codec.decodeMessage(ByteBuffer.wrap(r));
  }

  Object ok(String op, Object... args) {
    List<?> r = send(W + op, args);
    // A success reply holds one element; the message includes the reply so an error shows its
    // contents.
    assertEquals(op + r, 1, r.size());
    return r.get(0);
  }

  @Test
  public void webViewChannels() {
    PatcherUtils.setupWebViewChannels(m, api);
    // Creates a WebView and registers it under id 1; settings then registers its WebSettings under
    // 2.
    ok("pigeon_defaultConstructor", 1);
    WebView v = reg.get(1);
    ShadowWebView s = shadowOf(v);
    ok("settings", 1, 2);
    assertSame(v.getSettings(), reg.get(2));
    ok("loadData", 1, "d", "text/html", "base64");
    assertEquals("base64", s.getLastLoadData().encoding);
    ok("loadDataWithBaseUrl", 1, "https://b/", "d", "text/html", "utf-8", "h");
    assertEquals("h", s.getLastLoadDataWithBaseURL().historyUrl);
    ok("postUrl", 1, "https://p/", new byte[1]);
    ok("loadUrl", 1, "https://a/", Map.of("k", "v"));
    assertEquals(Map.of("k", "v"), s.getLastAdditionalHttpHeaders());
    assertEquals("https://a/", ok("getUrl", 1));
    s.pushEntryToHistory("x");
    s.pushEntryToHistory("y");
    // With history x, y and current y, the view can go back but not forward; after goBack it is at
    // x and can go forward.
    assertEquals(List.of(true, false), List.of(ok("canGoBack", 1), ok("canGoForward", 1)));
    ok("goBack", 1);
    assertEquals(List.of("x", true), List.of(ok("getTitle", 1), ok("canGoForward", 1)));
    ok("goForward", 1);
    assertEquals("y", ok("getTitle", 1));
    ok("reload", 1);
    ok("clearCache", 1, true);
    assertTrue(s.getReloadInvocations() == 1 && s.didClearCacheIncludeDiskFiles());
    // evaluateJavascript answers only when the script callback fires, so the first reply is null
    // and the value comes under the same id.
    assertNull(send(W + "evaluateJavascript", 1, "1+1"));
    assertEquals("1+1", s.getLastEvaluatedJavascript());
    s.getLastEvaluatedJavascriptCallback().onReceiveValue("2");
    assertEquals(List.of("2"), reply(id));
    ok("setWebContentsDebuggingEnabled", true);
    Object js = new Object();
    WebViewClient c = new WebViewClient();
    WebChromeClient cc = new WebChromeClient();
    DownloadListener dl = (a, b, d, e, f) -> {};
    // Registering objects under ids 3 to 6 lets the calls below pass them by id.
    reg.put(3, c);
    reg.put(4, cc);
    reg.put(5, dl);
    reg.put(6, js);
    ok("setWebViewClient", 1, 3);
    ok("setWebChromeClient", 1, 4);
    ok("setDownloadListener", 1, 5);
    ok("addJavaScriptChannel", 1, 6, "n");
    assertEquals(List.of(c, cc, dl, js), List.of(s.getWebViewClient(), s.getWebChromeClient(), s.getDownloadListener(), s.getJavascriptInterface("n")));
    ok("removeJavaScriptChannel", 1, "n");
    // A null client id clears the client, as removeJavaScriptChannel clears the interface.
    ok("setWebViewClient", 1, null);
    assertNull(s.getJavascriptInterface("n"));
    assertNull(s.getWebViewClient());
    // The colour travels as a long and is set as the int 0xFF00FF00.
    ok("setBackgroundColor", 1, 0xFF00FF00L);
    assertEquals(0xFF00FF00, s.getBackgroundColor());
    ok("destroy", 1);
    assertTrue(s.wasDestroyCalled());
  }

  @Test
  public void webViewErrorsAndNoApi() {
    PatcherUtils.setupWebViewChannels(m, api);
    // An id with no registered object gives a three-element error reply.
    assertEquals(3, send(W + "getUrl", 9).size());
    ok("pigeon_defaultConstructor", 1);
    ok("settings", 1, 2);
    // Id 2 holds the settings, so using it as a client fails with ClassCastException.
    assertEquals("ClassCastException", send(W + "setWebViewClient", 1, 2).get(0));
    DartMessenger none = new DartMessenger(jni);
    // With a null API neither setup registers any handler.
    PatcherUtils.setupWebViewChannels(none, null);
    PatcherUtils.setupSslCertificateChannels(none, null);
    assertTrue(none.handlers.isEmpty());
  }

  @Test
  public void sslCertificateChannels() throws Exception {
    PatcherUtils.setupSslCertificateChannels(m, api);
    // Takes the first certificate from the JDK's cacerts store as a real X509Certificate.
    KeyStore ks = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"), (char[]) null);
    X509Certificate x = (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
    reg.put(7, new SslCertificate(x));
    String p = "dev.flutter.pigeon.webview_flutter_android.SslCertificate.get";
    assertEquals(List.of(x.getIssuerDN().getName()), send(p + "IssuedBy", 7));
    assertEquals(List.of(x.getSubjectDN().getName()), send(p + "IssuedTo", 7));
    assertEquals(List.of(x.getNotAfter().getTime()), send(p + "ValidNotAfterMsSinceEpoch", 7));
    assertEquals(List.of(x.getNotBefore().getTime()), send(p + "ValidNotBeforeMsSinceEpoch", 7));
    assertArrayEquals(x.getEncoded(), (byte[]) send(p + "X509Certificate", 7).get(0));
    // Unknown id 8 gives an error reply.
    assertEquals(3, send(p + "IssuedBy", 8).size());
  }

  @Test
  public void documentPickers() {
    Activity act = Robolectric.buildActivity(Activity.class).setup().get();
    PickerHost host = new PickerHost(act);
    // The registrar codec is needed to encode AcceptTypes in the picker arguments.
    codec = reg.getCodec();
    // Picker kinds 0, 1 and 2 on channels p0 to p2 start requests 221, 222 and 223.
    for (int k = 0; k < 3; k++) new PigeonChannel(m, "p" + k, codec, 2).setHandler(new DocumentPickerHandler(host, k));
    assertNull(send("p0", "content://i", new AcceptTypes(List.of("image/png"))));
    IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
    assertEquals(List.of(221, Intent.ACTION_OPEN_DOCUMENT, "image/png", Uri.parse("content://i")),
        List.of(r.requestCode, r.intent.getAction(), r.intent.getType(), (Uri) r.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI)));
    host.onActivityResult(221, RESULT_OK, new Intent().setData(Uri.parse("content://x")));
    assertEquals(List.of("content://x"), reply(id));
    send("p1", null, new AcceptTypes(List.of("a/b", "c/d")));
    r = shadowOf(act).getNextStartedActivityForResult();
    assertEquals(List.of(222, "*/*", true, List.of("a/b", "c/d")), List.of(r.requestCode, r.intent.getType(),
        r.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false), List.of(r.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))));
    // Multiple results come from ClipData items, returned as one list of URI strings.
    ClipData clip = ClipData.newRawUri(null, Uri.parse("u:1"));
    clip.addItem(new ClipData.Item(Uri.parse("u:2")));
    Intent data = new Intent();
    data.setClipData(clip);
    host.onActivityResult(222, RESULT_OK, data);
    assertEquals(List.of(List.of("u:1", "u:2")), reply(id));
    send("p2", "content://t");
    r = shadowOf(act).getNextStartedActivityForResult();
    assertEquals(List.of(223, Intent.ACTION_OPEN_DOCUMENT_TREE), List.of(r.requestCode, r.intent.getAction()));
    host.onActivityResult(223, RESULT_OK, new Intent().setData(Uri.parse("content://tree")));
    assertEquals(List.of("content://tree"), reply(id));
  }

  @Test
  public void pickerCancelledAndLaunchFails() {
    Activity act = Robolectric.buildActivity(Activity.class).setup().get();
    PickerHost host = new PickerHost(act);
    new PigeonChannel(m, "p0", codec, 2).setHandler(new DocumentPickerHandler(host, 0));
    new PigeonChannel(m, "p1", codec, 2).setHandler(new DocumentPickerHandler(host, 1));
    send("p0", null, null);
    host.onActivityResult(221, Activity.RESULT_CANCELED, null);
    // A cancelled single pick answers null, a cancelled multiple pick an empty list.
    assertEquals(Arrays.asList((Object) null), reply(id));
    send("p1", null, null);
    host.onActivityResult(222, Activity.RESULT_CANCELED, null);
    assertEquals(List.of(List.of()), reply(id));
    // With activity checking on, starting the picker throws, and the error reply carries
    // ActivityNotFoundException.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    assertEquals("ActivityNotFoundException", send("p0", null, null).get(0));
  }
}
