/*
 * An install outcome: an ok flag, an error code and a message. SUCCESS is the shared ok instance
 * with both null. toMap keeps the key order ok, error, message.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class InstallResult {
  public static final InstallResult SUCCESS = new InstallResult(true, null, null);
  public final boolean ok;
  public final String error;
  public final String message;

  public InstallResult(boolean ok, String error, String message) {
    this.ok = ok;
    this.error = error;
    this.message = message;
  }

  public Map<String, Object> toMap() {
    Map<String, Object> map = new LinkedHashMap<>();
    map.put("ok", ok);
    map.put("error", error);
    map.put("message", message);
    return map;
  }
}
