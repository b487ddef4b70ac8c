package unnamed;

import android.content.Context;

import io.flutter.embedding.engine.renderer.FlutterRenderer;

/**
 * What the engine hands a plug-in on attach; the renderer may be null.
 */
public final class EngineBinding {
  public final Context applicationContext;
  public final BinaryMessenger messenger;
  public final FlutterRenderer renderer;

  public EngineBinding(Context applicationContext, BinaryMessenger messenger, FlutterRenderer renderer) {
    this.applicationContext = applicationContext;
    this.messenger = messenger;
    this.renderer = renderer;
  }
}
