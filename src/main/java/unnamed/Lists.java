/*
 * Wraps the varargs in a fixed-size Arrays.asList view over that same array, or returns the shared
 * EmptyReadOnlyList.INSTANCE when no values are given.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public abstract class Lists {
   public static List listOf(Object... values) {
      List list;
      if (values.length > 0) {
         list = Arrays.asList(values);
      } else {
         list = EmptyReadOnlyList.INSTANCE;
      }

      return list;
   }
}
