/*
 * Runs the patch lifecycle for one PatchKind. installPatch hashes an artifact, writes it under the
 * store's base directory and commits it as the "active" manifest. On its first call,
 * resolveCandidate judges whether the previous attempt crashed and turns the accepted manifest
 * into a Candidate. loadCandidatePayload hands that candidate's contents out once with its attempt
 * id, tryActivate marks it loading and sets activePatchId, and onFirstFrame records success;
 * clearActive and withdraw drop the active manifest and the candidate. Candidate state is shared
 * through fields guarded by lock, which resolveCandidate does not take itself and is only called
 * here from inside loadCandidatePayload's lock.
 */
package unnamed;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the candidate and accepted patch of one PatchKind. Methods that touch candidate state hold
 * lock, withdraw too; installPatch works through the store without it.
 */
public final class PatchManager {
    public static final HashMap<String, PatchManager> cache = new HashMap<>();

    /**
     * Attempt id of the activated candidate; set only by tryActivate and cleared by clearActive
     * and withdraw, each time under lock, and volatile so it can be read without the lock.
     */
    public volatile String activePatchId;
    /**
     * Built from the accepted manifest by resolveCandidate; dropped when its load fails or when
     * the active patch is cleared or withdrawn.
     */
    public Candidate candidate;
    /**
     * Set on the first resolveCandidate call and never reset, so the crash check runs at most once
     * per instance; once set, loadBackgroundPayload reads the candidate instead of the stored
     * accepted manifest.
     */
    public boolean attemptStarted;
    public final Context context;
    public final PatchStore store;
    public final HostTrustPolicy bootstrap;
    public final String fingerprint;
    public final String kindLabel;
    public final PatchKind loader;
    public final Object lock;

    public PatchManager(final Context context, final HostTrustPolicy patchConfig, final PatchKind patchKind) {
        this.context = context;
        this.bootstrap = patchConfig;
        this.loader = patchKind;
        this.lock = new Object();
        this.store = new PatchStore(context, patchKind.typeName(), patchKind::owned);
        // Keys the accepted manifest, the high-water mark and the check in verifyBootstrap.
        this.fingerprint = (String) MapUtils.get(this.bootstrap.fields, "fingerprint");
        // Used only as a prefix in status and result messages, for example "SO first frame" or
        // "Bytecode candidate is blacklisted".
        this.kindLabel = patchKind.typeName().equals("so") ? "SO" : "Bytecode";
        // A leftover selsario_auth directory in no-backup storage is removed on every
        // construction.
        File directory = new File(context.getNoBackupFilesDir(), "selsario_auth");
        if (!directory.exists()) directory = null;
        if (directory != null) FileUtils.deleteRecursively(directory);
    }

    /**
     * Passes only when fingerprint matches and, if the bootstrap carries a key, hostKey
     * Base64-decodes to the same bytes; a bootstrap without a key expects the literal "-".
     * Example: with no key, "-" returns at once while "abc" falls through to
     * Diagnostics.diagnostic. Malformed Base64 makes Base64.decode throw IllegalArgumentException.
     */
    public final void verifyBootstrap(String fingerprint, String hostKey) {
        if (fingerprint.equals(this.fingerprint)) {
            byte[] base64Key = this.bootstrap.key;
            if (base64Key != null ? Arrays.equals(base64Key, Base64.decode(hostKey, 0)) : hostKey.equals("-")) {
                return;
            }
        }
        Diagnostics.diagnostic("Bootstrap differs from immutable host");
    }

    /**
     * Removes the stored active manifest through a stamped edit and forgets the candidate and
     * attempt id in one locked step, so tryActivate and onFirstFrame then find no candidate.
     */
    public final void clearActive() {
        synchronized (this.lock) {
            PatcherUtils.ensureMainProcess(this.context);
            this.store.commit(PatchStore.stamp(this.store.prefs.edit().remove("active")));
            this.candidate = null;
            this.activePatchId = null;
        }
    }

    /**
     * Picks the manifest by phase: before any attempt, and only for a kind that is not a shared
     * library, the store's accepted manifest; otherwise only a candidate that has not failed.
     * Contents are added after transportVersion 1, so a contents key of that name overwrites it.
     * Returns null when there is no manifest or loading throws; such a failure is only logged.
     */
    public final LinkedHashMap loadBackgroundPayload(String fingerprint, String hostKey) {
        LinkedHashMap linkedHashMap = null;
        synchronized (this.lock) {
            this.verifyBootstrap(fingerprint, hostKey);
            JSONObject jSONObject;
            if (!this.attemptStarted && !this.loader.isSharedLibrary()) {
                jSONObject = this.store.loadAccepted(this.fingerprint);
            } else {
                Candidate candidate = this.candidate;
                jSONObject = (candidate != null && !candidate.state.failed) ? candidate.manifest : null;
            }
            if (jSONObject != null) {
                try {
                    Map contents = this.loader.loadPatchContents(this.store.baseDir, jSONObject, this.bootstrap);
                    linkedHashMap = new LinkedHashMap(Collections.singletonMap("transportVersion", 1));
                    linkedHashMap.putAll(contents);
                } catch (Exception exception) {
                    Log.w("FlutterPatcher", "Background payload rejected: " + exception.getMessage());
                }
            }
        }
        return linkedHashMap;
    }

    /**
     * Hands a candidate's contents out at most once: attempted is set before loading, so a
     * throwing load is not retried and a second call gets null. The map holds transportVersion 1
     * and the attempt id, then the contents. On failure the manifest is recorded as failed,
     * passing whether the candidate had a payload, and the candidate is dropped, so tryActivate
     * can no longer match it. Outside shared libraries the candidate comes from resolveCandidate,
     * which yields one only on its first call.
     */
    public final LinkedHashMap loadCandidatePayload(String fingerprint, String hostKey) throws JSONException {
        LinkedHashMap result = null;
        synchronized (this.lock) {
            this.verifyBootstrap(fingerprint, hostKey);
            Candidate resolvedCandidate;
            if (this.loader.isSharedLibrary()) {
                resolvedCandidate = this.candidate;
            } else {
                resolvedCandidate = this.resolveCandidate();
            }
            if (resolvedCandidate != null && !resolvedCandidate.attempted) {
                resolvedCandidate.attempted = true;
                try {
                    Map attemptedGrace = MapUtils.mapOf(new KeyValue[]{new KeyValue("transportVersion", 1), new KeyValue("attempt", resolvedCandidate.state.attemptId)});
                    Map loadedContents = this.loader.loadPatchContents(this.store.baseDir, resolvedCandidate.manifest, this.bootstrap);
                    LinkedHashMap linkedHashMap = new LinkedHashMap(attemptedGrace);
                    linkedHashMap.putAll(loadedContents);
                    result = linkedHashMap;
                } catch (Exception failure) {
                    String msg = failure.getMessage();
                    this.store.recordFailure(resolvedCandidate.manifest, msg != null ? msg : "Candidate rejected", resolvedCandidate.payload != null, true);
                    this.candidate = null;
                }
            }
        }
        return result;
    }

    /**
     * Activates only the candidate whose attempt id matches, whose contents were already handed
     * out, and which is neither loading nor failed. A candidate without payload must still match
     * the stored active manifest by PatchStore.keyOf; otherwise this returns false, else its
     * manifest is persisted as accepted first. Success sets loading, so repeating the call with
     * the same id returns false.
     */
    public final boolean tryActivate(String attemptId) {
        boolean activated = false;
        synchronized (this.lock) {
            Candidate candidate = this.candidate;
            if (candidate != null && PatchUtils.sameValue(attemptId, candidate.state.attemptId) && candidate.attempted) {
                CandidateState candidateState = candidate.state;
                if (!candidateState.loading && !candidateState.failed) {
                    if (candidate.payload == null) {
                        JSONObject currentActive = this.store.loadActive();
                        String keyOf = currentActive != null ? PatchStore.keyOf(currentActive) : null;
                        if (!PatchUtils.sameValue(keyOf, PatchStore.keyOf(candidate.manifest))) {
                            // Returning here leaves candidate state and activePatchId untouched.
                            return false;
                        }
                        this.store.persistAccepted(candidate.manifest);
                    }
                    CandidateState state = candidate.state;
                    if (PatchUtils.sameValue(attemptId, state.attemptId) && !state.loading && !state.failed) {
                        activated = true;
                        state.loading = true;
                    }
                    if (activated)
                        this.activePatchId = attemptId;
                }
            }
        }
        return activated;
    }

    /**
     * Reports success once per candidate, only after tryActivate set loading for the same attempt
     * id. It clears the persisted "loading" flag, which resolveCandidate reads at the next start
     * as the crash signal when no exit record is found, and zeroes this manifest's crash counter
     * before marking the status PATCHED.
     */
    public final void onFirstFrame(String attemptId) {
        synchronized (this.lock) {
            Candidate candidate = this.candidate;
            if (candidate != null) {
                CandidateState candidateState = candidate.state;
                if (PatchUtils.sameValue(attemptId, candidateState.attemptId) && candidateState.loading && !candidateState.failed && !candidateState.reported) {
                    candidateState.reported = true;
                    this.store.commit(this.store.prefs.edit().putBoolean("loading", false).putInt("crashes:" + PatchStore.keyOf(candidate.manifest), 0));
                    this.store.markStatus("PATCHED", this.kindLabel + " first frame", candidate.manifest, 0);
                }
            }
        }
    }

    /**
     * Takes no lock: checks and file writes come first, and only the final commit of "active" and
     * the high-water mark depends on the store at that moment. A blacklisted or not newer artifact
     * gets a failed InstallResult before anything is written; IO and parse errors leave unchanged
     * through sneakyThrow.
     */
    public final InstallResult installPatch(byte[] artifact, long sequence, ProgressListener progress) throws IOException {
        try {
            PatchStore store = this.store;
            SharedPreferences prefs = store.prefs;
            File baseDir = store.baseDir;
            // sha256 is the lowercase hex of the whole artifact, two digits per byte, so 32 digest
            // bytes give 64 characters; the SO branch also names its directory after it.
            MessageDigest artifactDigest = MessageDigest.getInstance("SHA-256");
            artifactDigest.update(artifact, 0, artifact.length);
            StringBuilder artifactHex = new StringBuilder();
            for (byte b : artifactDigest.digest()) {
                artifactHex.append(String.format("%02x", b));
            }
            String sha256Hex = artifactHex.toString();
            // version mirrors seq as text, e.g. sequence 7 gives "seq":7 and "version":"7".
            JSONObject manifest = new JSONObject().put("fingerprint", this.fingerprint).put("seq", sequence).put("sha256", sha256Hex).put("version", String.valueOf(sequence));
            long versionCode;
            try {
                PackageInfo packageInfo = store.context.getPackageManager().getPackageInfo(store.context.getPackageName(), 0);
                // getLongVersionCode exists from API 28; older releases only expose the int
                // versionCode, and -1 is recorded when the own package lookup fails.
                versionCode = Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException notFound) {
                Log.e("FlutterPatcher/Config", "own package not found", notFound);
                versionCode = -1L;
            }
            manifest.put("versionCode", versionCode);
            // The blacklist is keyed by PatchStore.keyOf of the finished manifest, the same key
            // form used for the "crashes:" counter in onFirstFrame.
            if (prefs.getBoolean("bad:" + PatchStore.keyOf(manifest), false)) {
                return new InstallResult(false, "BLACKLISTED", this.kindLabel + " candidate is blacklisted");
            }
            if (!store.isNewer(manifest)) {
                return new InstallResult(false, "INVALID_ARGS", "Patch is not newer than the accepted patch");
            }
            // The full length is reported as both done and total, so listeners see a single
            // finalizing step at completion.
            progress.onProgress("finalizing", (long) artifact.length, (long) artifact.length);
            if (!baseDir.isDirectory() && !baseDir.mkdirs()) {
                throw new IllegalStateException(StringUtils.concat("Cannot create ", baseDir.getName()));
            }
            int kind = this.loader.kind;
            // Kind 0 keeps the artifact as one archive file; every other kind unpacks a zip that
            // follows a header of PatchFormat.HEADER_SIZE bytes.
            if (kind == 0) {
                File archive = new File(baseDir, PatchKind.archiveName(manifest));
                // Bytes go to a uniquely named .pending file, are synced to disk and then renamed
                // onto the archive name, so that name never holds a partial write; any failure
                // deletes the pending file and rethrows.
                File pending = new File(archive.getParentFile(), UUID.randomUUID().toString() + ".pending");
                try {
                    FileOutputStream fos = new FileOutputStream(pending);
                    try {
                        fos.write(artifact);
                        fos.getFD().sync();
                    } catch (Throwable writeError) {
                        PatchUtils.closeQuietly(fos, writeError);
                        throw writeError;
                    }
                    fos.close();
                    if (!pending.renameTo(archive)) {
                        throw new IllegalStateException("Cannot commit " + archive.getName());
                    }
                } catch (Throwable failure) {
                    pending.delete();
                    throw failure;
                }
                pending.delete();
                // header_sha256 is added only in this branch; the other branch adds
                // manifest_sha256 instead.
                manifest.put("header_sha256", PatchKind.headerSha256Hex(artifact));
            } else {
                byte[] archiveBytes = PatchUtils.copyRange(artifact, PatchFormat.HEADER_SIZE, artifact.length);
                LinkedHashMap entries = new LinkedHashMap();
                ZipInputStream zipInput = new ZipInputStream(new ByteArrayInputStream(archiveBytes));
                try {
                    while (true) {
                        ZipEntry zipEntry = zipInput.getNextEntry();
                        if (zipEntry == null) break;
                        // Directory entries and paths refused by isValidEntryPath fail the whole
                        // archive with "Archive path" instead of being skipped.
                        if ((!zipEntry.isDirectory()) && PatchUtils.isValidEntryPath(zipEntry.getName())) {
                            // A 4097th entry or a repeated name fails with "Archive entries"; the
                            // check runs before reading, so at most 4096 entries are held.
                            if (entries.size() >= 4096 || entries.containsKey(zipEntry.getName()))
                                throw new IllegalArgumentException("Archive entries");
                            byte[] data = PatchUtils.readExactly(new LimitedInputStream(zipInput), 67108864, "Archive entry");
                            entries.put(zipEntry.getName(), new ArchiveEntry(data, 0, data.length));
                        } else throw new IllegalArgumentException("Archive path");
                    }
                } catch (Throwable readError) {
                    PatchUtils.closeQuietly(zipInput, readError);
                    throw readError;
                }
                zipInput.close();
                SoBundle bundle = PatchUtils.parseSoBundle(entries, manifest.getString("fingerprint"), sequence, "libapp", "libapp.so");
                File target = new File(baseDir, manifest.getString("sha256"));
                // The directory is named by the artifact hash, so installing identical bytes again
                // finds it and writes no files.
                if (!target.isDirectory()) {
                    // Files go into a pending directory, each synced, and the directory is renamed
                    // to the hash name as a whole; any failure removes the pending tree.
                    File pending = new File(baseDir, UUID.randomUUID().toString() + ".pending");
                    try {
                        for (Map.Entry<String, ArchiveEntry> entry : bundle.files.entrySet()) {
                            String key = entry.getKey();
                            ArchiveEntry value = entry.getValue();
                            File output = new File(pending, key);
                            if (!output.getParentFile().isDirectory() && !output.getParentFile().mkdirs()) {
                                throw new IllegalStateException("Cannot create " + output.getParent());
                            }
                            FileOutputStream stream = new FileOutputStream(output);
                            try {
                                stream.write(value.data, value.offset, value.length);
                                stream.getFD().sync();
                            } catch (Throwable writeError) {
                                PatchUtils.closeQuietly(stream, writeError);
                                throw writeError;
                            }
                            stream.close();
                        }
                        if (!pending.renameTo(target)) {
                            throw new IllegalStateException("Cannot commit SO candidate");
                        }
                    } catch (Throwable failure) {
                        FileUtils.deleteRecursively(pending);
                        throw failure;
                    }
                    FileUtils.deleteRecursively(pending);
                }
                MessageDigest manifestDigest = MessageDigest.getInstance("SHA-256");
                manifestDigest.update(bundle.manifest, 0, bundle.manifest.length);
                StringBuilder manifestHex = new StringBuilder();
                for (byte b : manifestDigest.digest()) {
                    manifestHex.append(String.format("%02x", b));
                }
                manifest.put("manifest_sha256", manifestHex.toString());
            }
            // Checked again right before the commit, since this method holds no lock and the
            // stored state can change while files are written.
            if (store.isNewer(manifest)) {
                String manifestFingerprint = manifest.getString("fingerprint");
                // The active manifest and the mark go in one edit, and the mark keeps the larger
                // value: seq 7 over a stored 5 stores 7.
                store.commit(prefs.edit().putString("active", manifest.toString()).putLong(StringUtils.concat("high:", manifestFingerprint), Math.max(manifest.getLong("seq"), prefs.getLong("high:" + manifestFingerprint, 0L))));
                return InstallResult.SUCCESS;
            }
            Diagnostics.diagnostic("Patch sequence must exceed accepted high-water mark");
            return null;
        } catch (Throwable thrown) {
            // Rethrows any throwable as it is, including checked ones such as JSONException,
            // without declaring them.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Withdraws by raising the high-water mark: with a mark of 5 only 6 or more succeeds, stores
     * that value and drops the active manifest, candidate and attempt id. Only the write holds
     * lock; the comparisons do not.
     */
    public final InstallResult withdraw(long sequence) {
        if (sequence <= this.store.highWater(this.fingerprint)) {
            return new InstallResult(false, "INVALID_ARGS", "Withdrawal is not newer than the accepted patch");
        }
        PatchStore store = this.store;
        String fingerprint = this.fingerprint;
        if (sequence > store.highWater(fingerprint)) {
            synchronized (this.lock) {
                store.commit(PatchStore.stamp(store.prefs.edit().remove("active")).putLong("high:" + fingerprint, sequence));
                this.candidate = null;
                this.activePatchId = null;
            }
            return InstallResult.SUCCESS;
        }
        Diagnostics.diagnostic("Withdrawal sequence must exceed accepted high-water mark");
        return null;
    }

    /**
     * Works only on the first call per instance and returns null on every later call; it returns a
     * Candidate only when an accepted manifest resolves.
     */
    public final Candidate resolveCandidate() throws JSONException {
        PatchStore store = this.store;
        Context context = store.context;
        Candidate resolved = null;
        if (!this.attemptStarted) {
            this.attemptStarted = true;
            PatcherUtils.ensureMainProcess(this.context);
            SharedPreferences prefs = store.prefs;
            String attemptJson = prefs.getString("attempt_meta", null);
            // attempt_meta holds the manifest of an earlier attempt; it is judged here, and crash
            // counters are cleared whether or not it crashed.
            if (attemptJson != null) {
                JSONObject manifest = new JSONObject(attemptJson);
                // onFirstFrame clears this flag, so a true value means no first frame was reported
                // after it was set.
                boolean crashFlag = prefs.getBoolean("loading", false);
                int previousPid = prefs.getInt("pid", -1);
                // On API 30+ the recorded exit reason of the previous process decides whether it crashed.
                if (Build.VERSION.SDK_INT >= 30 && previousPid > 0) {
                    Object systemService = context.getSystemService("activity");
                    ActivityManager activityManager = systemService instanceof ActivityManager ? (ActivityManager) systemService : null;
                    ApplicationExitInfo previousExitInfo = null;
                    if (activityManager != null) {
                        try {
                            // Exit records are looked up by the pid stored for the earlier
                            // process; only the first record is used, and a lookup that throws
                            // leaves the loading flag as the decision.
                            List previousExitInfos = ActivityManagerCompat.getExitInfos(activityManager, context.getPackageName(), previousPid);
                            if (previousExitInfos != null && !previousExitInfos.isEmpty()) {
                                previousExitInfo = (ApplicationExitInfo) previousExitInfos.get(0);
                            }
                        } catch (Throwable error) {
                            Log.w("FlutterPatcher/Guard", "getHistoricalProcessExitReasons failed", error);
                            previousExitInfo = null;
                        }
                    }
                    if (previousExitInfo != null) {
                        // Reasons 4 to 7 count as a crash; any other recorded reason clears the
                        // flag even if loading was still set.
                        switch (previousExitInfo.getReason()) {
                            case 4, 5, 6, 7 -> {
                                crashFlag = true;
                            }
                            default -> {
                                crashFlag = false;
                            }
                        }
                    }
                }
                if (crashFlag) store.recordFailure(manifest, "Previous process crashed", false, true);
                store.clearCrashCounters();
            }
            // When a manifest is accepted the candidate is built from it and returned, so the
            // NO_PATCH handling below runs only when nothing is accepted.
            JSONObject activeManifest = store.loadAccepted(this.fingerprint);
            if (activeManifest != null) {
                try {
                    // A resolveLibapp error records the manifest as failed and leaves candidate
                    // unset, so null is returned.
                    resolved = this.candidate = new Candidate(this.loader.resolveLibapp(store.baseDir, activeManifest), activeManifest);
                } catch (Exception exception) {
                    String msg = exception.getMessage();
                    store.recordFailure(activeManifest, msg != null ? msg : "Candidate rejected", false, true);
                }
                return resolved;
            }
            long versionCode;
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionCode = Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException notFound) {
                Log.e("FlutterPatcher/Config", "own package not found", notFound);
                versionCode = -1L;
            }
            LinkedHashMap diagData = PatchUtils.readDiagnostics(context);
            Object statusValue = diagData != null ? diagData.get("status") : null;
            String status = statusValue instanceof String ? (String) statusValue : null;
            // A status such as "DROPPED_X" or one ending in _BOOT_FAILED is kept and only logged
            // instead of reporting NO_PATCH.
            if (status != null && (status.startsWith("DROPPED_") || status.endsWith("_BOOT_FAILED"))) {
                Log.d("FlutterPatcher/Diag", "preserved " + status + " over NO_PATCH");
            } else {
                PatchUtils.reportEvent(context, "NO_PATCH", versionCode);
            }
        }
        return null;
    }

    /**
     * The unchecked cast to an inferred unchecked T lets any Throwable leave as thrown; the return
     * type only lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
