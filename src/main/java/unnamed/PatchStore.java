package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public final class PatchStore {
  public final Context context;
  public final SharedPreferences prefs;
  public final File baseDir;
  public final FunctionReference owned;

  public PatchStore(Context context, String kindName, FunctionReference owned) {
    throw new UnsupportedOperationException("TODO");
  }

  public JSONObject loadActive() { throw new UnsupportedOperationException("TODO"); }

  public JSONObject loadAccepted(String fingerprint) { throw new UnsupportedOperationException("TODO"); }

  public void persistAccepted(JSONObject manifest) { throw new UnsupportedOperationException("TODO"); }

  public boolean isNewer(JSONObject manifest) { throw new UnsupportedOperationException("TODO"); }

  public long highWater(String fingerprint) { throw new UnsupportedOperationException("TODO"); }

  public static String keyOf(JSONObject manifest) { throw new UnsupportedOperationException("TODO"); }

  public static SharedPreferences.Editor stamp(SharedPreferences.Editor editor) { throw new UnsupportedOperationException("TODO"); }

  public void commit(SharedPreferences.Editor editor) { throw new UnsupportedOperationException("TODO"); }

  public void commit() { throw new UnsupportedOperationException("TODO"); }

  public void recordFailure(JSONObject manifest, String message, boolean quarantine, boolean count) { throw new UnsupportedOperationException("TODO"); }

  public void clearCrashCounters() { throw new UnsupportedOperationException("TODO"); }

  public void markStatus(String status, String detail, JSONObject manifest, int crashes) { throw new UnsupportedOperationException("TODO"); }

  public List<String> blacklist() { throw new UnsupportedOperationException("TODO"); }

  public void clearBlacklist() { throw new UnsupportedOperationException("TODO"); }
}
