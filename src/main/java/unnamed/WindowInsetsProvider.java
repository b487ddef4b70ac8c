/*
 * Reads the insets of the current window metrics from the context's WindowManager and converts
 * them to InsetsCompat; the shared INSTANCE holds no state.
 */
package unnamed;

import android.content.Context;
import android.view.WindowInsets;
import android.view.WindowManager;

public final class WindowInsetsProvider {
   public static final WindowInsetsProvider INSTANCE = new WindowInsetsProvider();

   public final InsetsCompat currentInsets(Context context) {
      WindowManager wm = context.getSystemService(WindowManager.class);
      WindowInsets windowInsets = wm.getCurrentWindowMetrics().getWindowInsets();
      InsetsCompat insets = InsetsCompat.fromPlatform(windowInsets, null);
      return insets;
   }
}
