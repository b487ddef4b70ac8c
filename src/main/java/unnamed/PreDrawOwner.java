/*
 * A mutable holder for a readiness flag and a pending pre-draw listener.
 */
package unnamed;

import android.view.ViewTreeObserver;

public final class PreDrawOwner {
  public boolean ready;
  public ViewTreeObserver.OnPreDrawListener pendingListener;
}
