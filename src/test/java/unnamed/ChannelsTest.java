package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
  @Test
  public void attachRegistersAndDetachUndoes() {
    PluginHarness h = new PluginHarness();
    assertTrue(h.messenger.handlers.containsKey("selsario"));
    assertEquals("armeabi-v7a", h.call("deviceAbi", null));
    assertTrue(h.call("selsario", "nope", null).notImplemented);
    h.listen();
    assertNull(h.call("selsario/events", "cancel", null).value);
    assertEquals(1, h.renderer.listeners.size());
    h.plugin.onDetachedFromEngine(h.binding);
    assertTrue(h.messenger.handlers.isEmpty());
    assertTrue(h.renderer.listeners.isEmpty());
  }
}
