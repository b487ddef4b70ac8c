package unnamed;

/**
 * A plug-in the engine attaches and later detaches.
 */
public interface EnginePlugin {
  void onAttachedToEngine(EngineBinding binding);

  void onDetachedFromEngine(EngineBinding binding);
}
