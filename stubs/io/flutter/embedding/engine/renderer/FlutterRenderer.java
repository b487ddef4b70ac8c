// Stand-in for the Flutter engine's FlutterRenderer (the engine is not rebuilt here): it keeps its
// listeners, and the host shows them the first frame with displayFirstFrame.
package io.flutter.embedding.engine.renderer;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class FlutterRenderer {
  public final Set<FlutterUiDisplayListener> listeners = new CopyOnWriteArraySet<>();

  public void addIsDisplayingFlutterUiListener(FlutterUiDisplayListener listener) {
    listeners.add(listener);
  }

  public void removeIsDisplayingFlutterUiListener(FlutterUiDisplayListener listener) {
    listeners.remove(listener);
  }

  /** What the engine does when it has drawn the first frame. */
  public void displayFirstFrame() {
    for (FlutterUiDisplayListener listener : listeners) listener.onFlutterUiDisplayed();
  }
}
