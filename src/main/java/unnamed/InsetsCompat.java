/*
 * Holds WindowInsets unchanged; fromPlatform ignores the view and just wraps the insets.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

/**
 * A window's insets, wrapped.
 */
public final class InsetsCompat {
  public final WindowInsets insets;

  public InsetsCompat(WindowInsets insets) {
    this.insets = insets;
  }

  public static InsetsCompat fromPlatform(WindowInsets insets, View view) {
    return new InsetsCompat(insets);
  }
}
