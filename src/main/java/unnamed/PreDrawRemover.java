/*
 * Pre-draw listener that holds drawing back until the controller is ready, then detaches itself
 * and clears the controller's pending listener.
 */
package unnamed;

import android.view.ViewTreeObserver;

public final class PreDrawRemover implements ViewTreeObserver.OnPreDrawListener {
  public final HostView view;
  public final PreDrawOwner controller;

  public PreDrawRemover(PreDrawOwner controller, HostView view) {
    this.view = view;
    this.controller = controller;
  }

  @Override
  public final boolean onPreDraw() {
    if (this.controller.ready && this.controller.pendingListener != null){
      this.view.getViewTreeObserver().removeOnPreDrawListener(this);
      this.controller.pendingListener = null;
    }
    // Returning false cancels the current draw pass, so frames are skipped while ready is false.
    return this.controller.ready;
  }
}
