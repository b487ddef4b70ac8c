package unnamed;

/**
 * The Android SDK level, read once by reflection; null when not running on Android.
 */
public final class SdkLevel {
  public static final Integer value = read();

  private static Integer read() {
    try {
      Object level = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
      return level instanceof Integer && (Integer) level > 0 ? (Integer) level : null;
    } catch (Throwable t) {
      return null;
    }
  }
}
