package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The persisted state of one PatchKind: preferences "selsario_<kind>" ("active" manifest,
 * "high:<fingerprint>" accepted sequence, "bad:<key>" blacklist, "crashes:<key>" counters, the
 * attempt record "attempt_meta"/"loading"/"pid") and the patch files in baseDir.
 */
public final class PatchStore {
  public final Context context;
  public final SharedPreferences prefs;
  public final File baseDir;
  public final Function<JSONObject, Set<?>> owned;
  private final String kindName;
  /** The patch this process started with; its files stay while it may be running. */
  private final JSONObject bootManifest;

  public PatchStore(Context context, String kindName, Function<JSONObject, Set<?>> owned) {
    this.context = context;
    this.kindName = kindName;
    this.owned = owned;
    this.prefs = context.getSharedPreferences("selsario_" + kindName, Context.MODE_PRIVATE);
    this.baseDir = new File(new File(context.getFilesDir(), "selsario"), kindName);
    this.bootManifest = loadActive();
  }

  public JSONObject loadActive() {
    return parse(prefs.getString("active", null));
  }

  /** The active manifest for this fingerprint, unless it is blacklisted. */
  public JSONObject loadAccepted(String fingerprint) {
    JSONObject active = loadActive();
    if (active == null || !fingerprint.equals(active.optString("fingerprint"))) return null;
    return prefs.getBoolean("bad:" + keyOf(active), false) ? null : active;
  }

  /** Records the attempt that the next start judges: crashed unless its first frame clears loading. */
  public void persistAccepted(JSONObject manifest) {
    commit(prefs.edit().putString("attempt_meta", manifest.toString()).putBoolean("loading", true).putInt("pid", Process.myPid()));
  }

  public boolean isNewer(JSONObject manifest) {
    return manifest.optLong("seq") > highWater(manifest.optString("fingerprint"));
  }

  public long highWater(String fingerprint) {
    return prefs.getLong("high:" + fingerprint, 0L);
  }

  public static String keyOf(JSONObject manifest) {
    return manifest.optLong("seq") + ":" + manifest.optString("sha256");
  }

  /** Marks when the accepted state was last replaced. */
  public static SharedPreferences.Editor stamp(SharedPreferences.Editor editor) {
    return editor.putLong("updated_at", System.currentTimeMillis());
  }

  /**
   * Writes synchronously, then drops the files that neither the active, the attempted nor this
   * process's boot manifest owns.
   */
  public void commit(SharedPreferences.Editor editor) {
    if (!editor.commit()) throw new IllegalStateException("Cannot persist patch state");
    File[] files = baseDir.listFiles();
    if (files == null) return;
    Set<Object> keep = new HashSet<>();
    for (JSONObject manifest : new JSONObject[]{loadActive(), parse(prefs.getString("attempt_meta", null)), bootManifest}) {
      if (manifest != null) keep.addAll(owned.apply(manifest));
    }
    for (File file : files) {
      if (!keep.contains(file.getName()) && !file.getName().endsWith(".pending")) FileUtils.deleteRecursively(file);
    }
  }

  public void commit() {
    commit(prefs.edit());
  }

  /**
   * Counts the failure when count is set and blacklists the patch, dropping it from "active", at
   * max_crash_count failures (saveConfig's value, default 1) or at once when quarantined.
   */
  public void recordFailure(JSONObject manifest, String message, boolean quarantine, boolean count) {
    String key = keyOf(manifest);
    int crashes = prefs.getInt("crashes:" + key, 0) + (count ? 1 : 0);
    int limit = context.getSharedPreferences("selsario_prefs", Context.MODE_PRIVATE).getInt("max_crash_count", 1);
    boolean drop = quarantine || crashes >= limit;
    // The failure is recorded, so the attempt no longer counts as a crash on the next start.
    SharedPreferences.Editor editor = prefs.edit().putInt("crashes:" + key, crashes).putBoolean("loading", false);
    if (drop) {
      editor.putBoolean("bad:" + key, true);
      JSONObject active = loadActive();
      if (active != null && keyOf(active).equals(key)) stamp(editor).remove("active");
    }
    commit(editor);
    String status = drop ? (quarantine ? "DROPPED_QUARANTINED" : "DROPPED_CRASH_LIMIT") : kindName.toUpperCase(java.util.Locale.ROOT) + "_BOOT_FAILED";
    markStatus(status, message, manifest, crashes);
  }

  /** Clears the judged attempt record and the counters of patches other than the active one. */
  public void clearCrashCounters() {
    JSONObject active = loadActive();
    String kept = active != null ? "crashes:" + keyOf(active) : null;
    SharedPreferences.Editor editor = prefs.edit().remove("attempt_meta").remove("loading").remove("pid");
    for (String name : prefs.getAll().keySet()) {
      if (name.startsWith("crashes:") && !name.equals(kept)) editor.remove(name);
    }
    commit(editor);
  }

  public void markStatus(String status, String detail, JSONObject manifest, int crashes) {
    Long versionCode = manifest != null && manifest.has("versionCode") ? manifest.optLong("versionCode") : null;
    PatchUtils.reportEvent(context, status, versionCode, detail, manifest != null ? manifest.optString("version") : null, crashes);
  }

  /** The blacklisted keys, sorted. */
  public List<String> blacklist() {
    List<String> keys = new ArrayList<>();
    for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
      if (entry.getKey().startsWith("bad:") && Boolean.TRUE.equals(entry.getValue())) keys.add(entry.getKey().substring(4));
    }
    Collections.sort(keys);
    return keys;
  }

  public void clearBlacklist() {
    SharedPreferences.Editor editor = prefs.edit();
    for (String name : prefs.getAll().keySet()) {
      if (name.startsWith("bad:")) editor.remove(name);
    }
    commit(editor);
  }

  private static JSONObject parse(String json) {
    try {
      return json != null ? new JSONObject(json) : null;
    } catch (JSONException e) {
      return null;
    }
  }
}
