package unnamed;

import android.os.Build;

/**
 * The device's Android SDK level.
 */
public final class SdkLevel {
  public static final Integer value = Build.VERSION.SDK_INT;
}
