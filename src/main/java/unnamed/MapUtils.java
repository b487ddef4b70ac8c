package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapUtils {
  /**
   * A capacity that holds size entries without rehashing at the default load factor.
   */
  public static int mapCapacity(int size) {
    return size < 3 ? size + 1 : (int) (size / 0.75f + 1.0f);
  }

  /**
   * The pairs in order; a repeated key keeps the later value.
   */
  public static Map mapOf(KeyValue[] pairs) {
    Map map = new LinkedHashMap(mapCapacity(pairs.length));
    for (KeyValue pair : pairs) map.put(pair.key, pair.value);
    return map;
  }

  public static Object get(Map map, Object key) {
    return map.get(key);
  }
}
