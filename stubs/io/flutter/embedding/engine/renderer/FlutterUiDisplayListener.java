// Stand-in for the Flutter engine's FlutterUiDisplayListener (the engine is not rebuilt here).
package io.flutter.embedding.engine.renderer;

public interface FlutterUiDisplayListener {
  void onFlutterUiDisplayed();

  void onFlutterUiNoLongerDisplayed();
}
