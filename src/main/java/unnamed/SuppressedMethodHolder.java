package unnamed;

import java.lang.reflect.Method;

public final class SuppressedMethodHolder {
  public static final Method method = null;
}
