/*
 * A plain View built from a context, adding nothing of its own.
 */
package unnamed;

import android.content.Context;
import android.view.View;

public final class HostView extends View {
  public HostView(Context context) {
    super(context);
  }
}
