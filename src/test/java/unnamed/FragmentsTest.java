/*
 * Robolectric tests for the Android glue. They check that the lifecycle initializer attaches one
 * report fragment per activity, and that the pre-draw listener holds drawing until its owner is
 * ready, then removes itself. They also check key event dispatch, the current window insets, and
 * seeking in SeekableDataInput over a stream or an array. The rest cover the singleton under
 * concurrent access, rotation and size taken from HEIF tracks, the content sizing flag read from
 * manifest meta-data, and the main process check.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import java.io.*;
import java.util.*;
import java.util.concurrent.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FragmentsTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void createdActivityGetsReportFragmentOnce() {
    ActivityLifecycleInitializer init = new ActivityLifecycleInitializer();
    app.registerActivityLifecycleCallbacks(init);
    Activity a = Robolectric.buildActivity(Activity.class).create().get();
    List<?> callbacks = ReflectionHelpers.getField(a, "mActivityLifecycleCallbacks");
    // The activity's own callback list is read by reflection; its first entry must be the
    // LifecycleCallbacks added when the activity was created.
    assertTrue(callbacks.get(0) instanceof LifecycleFragment.LifecycleCallbacks);
    // Calling onActivityCreated again must not add a second fragment, so the count below stays 1.
    init.onActivityCreated(a, null);
    List<?> fragments = a.getFragmentManager().getFragments();
    assertEquals(1, fragments.size());
    assertSame(fragments.get(0), a.getFragmentManager().findFragmentByTag("androidx.lifecycle.LifecycleDispatcher.report_fragment_tag"));
    assertTrue(fragments.get(0) instanceof LifecycleFragment);
  }

  @Test
  public void preDrawHeldUntilReadyThenRemoved() {
    HostView v = new HostView(app);
    PreDrawOwner owner = new PreDrawOwner();
    ViewTreeObserver obs = v.getViewTreeObserver();
    owner.pendingListener = new PreDrawRemover(owner, v);
    obs.addOnPreDrawListener(owner.pendingListener);
    assertTrue(obs.dispatchOnPreDraw()); // true: draw cancelled
    owner.ready = true;
    // Once the owner is ready, the listener lets the draw proceed and clears owner.pendingListener
    // as it removes itself.
    assertFalse(obs.dispatchOnPreDraw());
    assertNull(owner.pendingListener);
    owner.ready = false;
    // The listener is gone, so clearing ready again no longer holds the draw.
    assertFalse(obs.dispatchOnPreDraw());
  }

  @Test
  public void keyEventDispatched() {
    List<Object> got = new ArrayList<>();
    // The down time is 100 and the event time is 250; only 250 reaches the callback.
    KeyEvent e = new KeyEvent(100, 250, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0);
    // The callback records the four values the task passes, in order.
    new KeyEventDispatchTask((h, id, down, t) -> got.addAll(List.of(h, id, down, t)), new KeyEntry(7), 90, e, 1).run();
    // The entry's 7 and the argument 90 arrive widened to Long, and the time is the event time,
    // 250, not the down time, 100.
    assertEquals(List.of(false, 7L, 90L, 250L), got);
  }

  @Test
  public void currentInsets() {
    assertEquals(app.getSystemService(WindowManager.class).getCurrentWindowMetrics().getWindowInsets(),
        WindowInsetsProvider.INSTANCE.currentInsets(app).insets);
  }

  @Test
  public void seek() throws IOException {
    byte[] b = {0, 1, 2, 3, 4, 5, 6};
    // Backed by a BufferedInputStream, so the seeks below can move both forward and backward.
    SeekableDataInput in = new SeekableDataInput(new BufferedInputStream(new ByteArrayInputStream(b)));
    // Forward to 5, then back to 2; reading source directly shows where the underlying stream
    // stands.
    in.seek(5);
    assertEquals(5, in.source.read());
    in.seek(2);
    assertEquals(2, in.source.read());
    in.seek(1);
    assertEquals(1, in.read());
    in.seek(3);
    byte[] two = new byte[2];
    in.read(two, 0, 2);
    assertArrayEquals(new byte[] {3, 4}, two);
    in.seek(3);
    assertEquals(3, in.read());
    in = new SeekableDataInput(b);
    in.seek(3);
    in.seek(1);
    assertEquals(1, in.source.read());
    // The array holds 7 bytes, so seeking to 9 throws EOFException.
    assertThrows(EOFException.class, () -> new SeekableDataInput(b).seek(9));
    // Unlike the BufferedInputStream above, a bare InputStream subclass is rejected by the
    // constructor.
    assertThrows(IllegalArgumentException.class, () -> new SeekableDataInput(new InputStream() {
      public int read() { return 0; }
    }));
  }

  @Test
  public void oneServiceAcrossThreads() throws Exception {
    ExecutorService pool = Executors.newFixedThreadPool(8);
    // Sixteen concurrent calls on eight threads must all return the same instance that the test
    // thread then gets.
    for (Future<TestService> f : pool.invokeAll(Collections.nCopies(16, (Callable<TestService>) TestService::getInstance))) {
      assertSame(TestService.getInstance(), f.get());
    }
    pool.shutdown();
  }

  /**
   * Registers each track for the path, and sets the data source only when there are tracks, so
   * that a call with no tracks leaves the extractor without one. The decoded size is 4x3, and -1
   * marks fields the helper left alone.
   */
  private ImageMetadata heif(String path, MediaFormat... tracks) throws IOException {
    for (MediaFormat f : tracks) ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), f, new byte[0]);
    MediaExtractor x = new MediaExtractor();
    if (tracks.length > 0) x.setDataSource(path);
    ImageMetadata m = new ImageMetadata();
    m.decodedWidth = 4;
    m.decodedHeight = 3;
    m.width = m.height = m.rotation = -1;
    PatcherUtils.applyHeifTrackMetadata(m, x);
    return m;
  }

  private static MediaFormat format(String mime, int rotation) {
    MediaFormat f = new MediaFormat();
    f.setString("mime", mime);
    // A negative rotation leaves the key out, which models a track without rotation metadata.
    if (rotation >= 0) f.setInteger("rotation-degrees", rotation);
    return f;
  }

  @Test
  public void heifRotation() throws IOException {
    // The audio track's 180 is ignored, and the first image track's 90 wins over the later heic
    // track's 0. With 90 degrees, the 4x3 decoded size is reported as width 3 and height 4.
    ImageMetadata m = heif("a", format("audio/mp4a-latm", 180), format("image/vnd.android.heic", 90), format("image/heic", 0));
    assertArrayEquals(new int[] {3, 4, 90}, new int[] {m.width, m.height, m.rotation});
    // With no rotation key, rotation becomes 0 and the size stays 4x3.
    m = heif("b", format("image/heic", -1));
    assertArrayEquals(new int[] {4, 3, 0}, new int[] {m.width, m.height, m.rotation});
    m = heif("c"); // no data source: the extractor throws
    // The extractor failure leaves all three fields at their earlier -1.
    assertArrayEquals(new int[] {-1, -1, -1}, new int[] {m.width, m.height, m.rotation});
  }

  @Test
  public void contentSizingAndMainProcess() {
    // With no meta-data set, content sizing reads as disabled.
    assertFalse(PatcherUtils.isContentSizingEnabled(app));
    Bundle meta = new Bundle();
    meta.putBoolean("io.flutter.embedding.android.EnableContentSizing", true);
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
    assertTrue(PatcherUtils.isContentSizingEnabled(app));
    // The default process name passes; the renamed process below is rejected with
    // IllegalArgumentException.
    PatcherUtils.ensureMainProcess(app);
    ShadowApplication.setProcessName("other:remote");
    assertThrows(IllegalArgumentException.class, () -> PatcherUtils.ensureMainProcess(app));
  }
}
