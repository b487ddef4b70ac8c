/*
 * Reads Unsafe's private static theUnsafe field once, in the static initializer; a reflection
 * failure becomes ExceptionInInitializerError, so the class cannot load.
 */
package unnamed;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * sun.misc.Unsafe, taken once from its singleton field.
 */
public final class UnsafeAccess {
  public static final Unsafe unsafe;

  static {
    try {
      Field field = Unsafe.class.getDeclaredField("theUnsafe");
      field.setAccessible(true);
      unsafe = (Unsafe) field.get(null);
    } catch (ReflectiveOperationException e) {
      throw new ExceptionInInitializerError(e);
    }
  }
}
