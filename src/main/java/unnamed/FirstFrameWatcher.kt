package unnamed

import com.selsario.selsario.FlutterPatcherPlugin
import io.flutter.embedding.engine.renderer.FlutterUiDisplayListener

/** Marks the running attempt booted when the engine shows its first frame. */
class FirstFrameWatcher(private val plugin: FlutterPatcherPlugin) : FlutterUiDisplayListener {
    override fun onFlutterUiDisplayed() {
        // A host that was never loaded has no attempt running, so the lazy load is not forced.
        if (!plugin.hostLoader.isInitialized()) return
        val host = plugin.host ?: return
        host.activePatchId?.let { host.onFirstFrame(it) }
    }

    override fun onFlutterUiNoLongerDisplayed() {}
}
