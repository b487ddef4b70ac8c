package unnamed;

public final class SdkLevel {
  public static final Integer value = null;
}
