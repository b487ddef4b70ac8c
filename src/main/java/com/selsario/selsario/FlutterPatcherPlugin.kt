/*
 * Connects a Flutter method channel and event channel to a lazily opened PatchManager host, so
 * Dart can read the active patch version, inspect and apply patch files, report boot outcomes,
 * roll back and save loader settings. onAttachedToEngine must run first: it sets appContext, which
 * the host loader reads on first access, and it registers the handlers that onDetachedFromEngine
 * later clears. onMethodCall dispatches each call by name, and most of the work runs on a fresh
 * background thread through hostCall or patchCall, whose replies are posted back to the main
 * looper. Calls that read or change patch state hold host.lock, and install progress reaches Dart
 * through emitProgress and the sink supplied by the event channel listener.
 */
package com.selsario.selsario

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.embedding.engine.renderer.FlutterRenderer
import java.io.File
import java.io.IOException
import org.json.JSONArray
import unnamed.CallResult
import unnamed.CallTiming
import unnamed.ChannelMessenger
import unnamed.EngineBinding
import unnamed.EnginePlugin
import unnamed.EventChannelLink
import unnamed.EventStreamHandler
import unnamed.FirstFrameWatcher
import unnamed.FileUtils
import unnamed.HostSupport
import unnamed.InstallResult
import unnamed.MessageHandler
import unnamed.MethodCall
import unnamed.PatchFormat
import unnamed.PatchManager
import unnamed.PatchUtils
import unnamed.PatcherUtils
import unnamed.ProgressSink
import unnamed.TimingLogger

/**
 * One object serves as engine plugin, method-channel handler and event-stream handler, so the same
 * instance is registered on both channels in onAttachedToEngine.
 */
class FlutterPatcherPlugin : EnginePlugin, MessageHandler, EventStreamHandler {

    /**
     * Assigned only in onAttachedToEngine, which must come before onDetachedFromEngine because
     * that method reads both fields without a check.
     */
    private lateinit var channel: ChannelMessenger
    private lateinit var eventChannel: EventChannelLink
    /**
     * Volatile because onListen and onCancel write it on the main thread while emitProgress reads
     * it from worker threads during patch installs.
     */
    @Volatile private var eventSink: ProgressSink? = null
    /**
     * Every host-related call and the host loader read this, so none of them may run before the
     * engine attaches.
     */
    private lateinit var appContext: Context
    /**
     * Built with a lambda that reads host on demand, so the bridge does not force the host open
     * when it is created.
     */
    private var bootstrapBridge: BootstrapBridge? = null

    // hostLoader 是懒 delegate(第一次访问才建)。
    val hostLoader =
        lazy {
            // Kotlin's default lazy is synchronized, so concurrent workers open the host at most
            // once. If no trust policy is found, the cached value is null for the plugin's
            // lifetime, and every call that needs a host then takes its no-host branch.
            PatcherUtils.readHostTrustPolicy(appContext)?.let { config -> HostSupport.openHost(appContext, config) }
        }

    /**
     * Reading this triggers the lazy open on whichever thread reads it first, usually a background
     * worker started by hostCall or patchCall.
     */
    val host: PatchManager? by hostLoader

    // 启动性能画像采集者 + 首帧监听器。
    private val bootProfiler = TimingLogger()
    /**
     * Registered on the renderer in onAttachedToEngine and removed in onDetachedFromEngine.
     */
    private val firstFrame = FirstFrameWatcher(this)
    /**
     * Kept so that the same renderer can have the first-frame listener removed on detach.
     */
    private var renderer: FlutterRenderer? = null
    /**
     * Flutter expects channel replies and event sink calls on the platform thread, so workers post
     * every reply and progress event through this handler.
     */
    private val main = Handler(Looper.getMainLooper())

    /** 在主线程把进度事件推给 Dart；没有监听者时直接丢弃。 */
    fun emitProgress(phase: String, received: Long, total: Long) {
        // The sink is captured once. The posted lambda uses this captured sink even if onCancel
        // clears the field before the lambda runs.
        val sink = eventSink ?: return
        val event =
            mapOf(
                "phase" to phase,
                "received" to received,
                "total" to total,
            )
        // For example, emitProgress("verifying", 1024, 1024) posts {phase=verifying,
        // received=1024, total=1024}.
        main.post { sink.success(event) }
    }

    override fun onAttachedToEngine(binding: EngineBinding) {
        val messenger = binding.messenger
        appContext = binding.applicationContext
        bootstrapBridge = BootstrapBridge(binding.applicationContext) { host }
        // The renderer may be absent, and the listener is added only when it is present.
        renderer = binding.renderer.also { it?.addIsDisplayingFlutterUiListener(firstFrame) }
        channel =
            ChannelMessenger(
                    messenger,
                    CHANNEL,
                    bootProfiler.channel,
                    null,
                )
                .also { it.setMessageHandler(this) }
        // The event channel delivers onListen and onCancel to this object, which set or clear
        // eventSink.
        eventChannel = EventChannelLink(messenger, EVENT_CHANNEL).also { it.setHandler(this) }
    }

    override fun onDetachedFromEngine(binding: EngineBinding) {
        // Teardown releases the bridge, the frame listener and both channel handlers.
        bootstrapBridge?.close()
        bootstrapBridge = null
        renderer?.removeIsDisplayingFlutterUiListener(firstFrame)
        renderer = null
        channel.setMessageHandler(null)
        eventChannel.setHandler(null)
        // Clearing the sink makes any later emitProgress call a no-op.
        eventSink = null
    }

    override fun onListen(arguments: Any?, events: ProgressSink?) {
        // Only one sink is held, so a second listen replaces the first.
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    override fun onMethodCall(call: MethodCall, result: CallResult) {
        // The timing record is taken from inflightStart and cleared before dispatch, so each
        // record is consumed once. Only markBooting and bootPayload pass it on to hostCall, and
        // every other method drops it.
        val profile = bootProfiler.inflightStart.get() as CallTiming?
        bootProfiler.inflightStart.remove()

        when (call.method) {
            "currentVersion" ->
                hostCall(result) {
                    // Replies null when there is no host or no active record. optString gives an
                    // empty string, not null, when "version" is absent.
                    host?.let { host -> synchronized(host.lock) { host.store.loadActive()?.optString("version") } }
                }
            "patchTarget" ->
                patchCall(result) {
                    // Replies null without a host. Otherwise it returns the bootstrap scope
                    // fields, whether a signing key is configured, and the accepted sequence
                    // high-water mark for this host's fingerprint.
                    host?.let { host ->
                        synchronized(host.lock) {
                            val config = host.bootstrap
                            mapOf(
                                "scope" to config.fields,
                                "signed" to (config.key != null),
                                "acceptedSeq" to host.store.highWater(host.fingerprint),
                            )
                        }
                    }
                }
            "rollback" -> {
                // Runs on its own thread instead of hostCall so that a failure can carry the
                // ROLLBACK_FAILED code. With no host, the call succeeds with null.
                Thread {
                    try {
                        host?.clearActive()
                    } catch (e: Exception) {
                        Log.e(TAG, "rollback error", e)
                        main.post {
                            result.error("ROLLBACK_FAILED", "Could not persist rollback", null)
                        }
                        // Leaving the thread here keeps the success reply from also being sent, so
                        // the result is answered exactly once.
                        return@Thread
                    }
                    main.post { result.success(null) }
                }.start()
            }
            "markBooting" ->
                hostCall(result, profile) {
                    // Replies false without a host. Otherwise it replies with tryActivate's
                    // result, and the attempt argument may be null.
                    val host = host ?: return@hostCall false
                    host.tryActivate(call.arg<String>("attempt"))
                }
            "reportBootSuccess" ->
                hostCall(result) {
                    // Always replies null, whether or not a host exists.
                    host?.onFirstFrame(call.arg<String>("attempt"))
                    null
                }
            "bootPayload" ->
                hostCall(result, profile) {
                    // Missing fingerprint or key arguments become empty strings, and a null host
                    // is passed through as is.
                    PatcherUtils.readBootConfig(
                        appContext,
                        host,
                        call.arg<String>("fingerprint") ?: "",
                        call.arg<String>("publicKeyBase64") ?: "",
                    )
                }
            "blacklist" ->
                hostCall(result) {
                    // Without a host, the reply is an empty list rather than null.
                    val host = host ?: return@hostCall emptyList<Any>()
                    synchronized(host.lock) { host.store.blacklist() }
                }
            "clearBlacklist" ->
                hostCall(result) {
                    host?.let { host ->
                        synchronized(host.lock) {
                            // Storage is prepared under the lock before the blacklist is cleared,
                            // the same way applyPatchFile prepares it before installing.
                            HostSupport.prepareStorage(host.store.baseDir)
                            host.store.clearBlacklist()
                        }
                    }
                    null
                }
            "deviceAbi" ->
                result.success((Build.SUPPORTED_ABIS.firstOrNull() ?: ""))
            "backgroundPayload" ->
                hostCall(result) {
                    host?.loadBackgroundPayload(
                        call.arg<String>("fingerprint") ?: "",
                        call.arg<String>("publicKeyBase64") ?: "",
                    )
                }
            "saveConfig" -> {
                // Defaults to 1, and the write below clamps the value with coerceAtLeast(1), so 0
                // or -3 is stored as 1.
                val maxCrashCount = call.arg<Int>("maxCrashCount") ?: 1

                // 引擎反射候选字段名与兜底开关,落 SharedPreferences。
                val loaderFieldCandidates = call.arg<List<String>>("loaderFieldCandidates") ?: emptyList()
                // Defaults to false when Dart omits it.
                val loaderFallbackHeuristic = call.arg<Boolean>("loaderFallbackHeuristic") ?: false
                val prefs = appContext.getSharedPreferences("selsario_prefs", Context.MODE_PRIVATE)
                // apply() writes to disk asynchronously, so the success reply may arrive before
                // the file is persisted. Candidates are trimmed, emptied entries are dropped and
                // duplicates removed, so [" a ", "", "a", "b"] is stored as the JSON string
                // ["a","b"].
                prefs
                    .edit()
                    .putInt("max_crash_count", maxCrashCount.coerceAtLeast(1))
                    .putString(
                        "loader_field_candidates",
                        JSONArray(
                                loaderFieldCandidates.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
                            )
                            .toString(),
                    )
                    .putBoolean("loader_fallback_heuristic", loaderFallbackHeuristic)
                    .apply()
                result.success(null)
            }
            "appVersionCode" -> {
                // 当前 APK 的 versionCode,取不到返 -1。
                val context = appContext
                val code: Long =
                    try {
                        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
                        // On API 28 and later, longVersionCode includes the major version bits;
                        // older devices only have the int versionCode.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode
                        else @Suppress("DEPRECATION") pi.versionCode.toLong()
                    } catch (error: PackageManager.NameNotFoundException) {
                        // Only a missing own package is caught, and it yields -1.
                        Log.e("FlutterPatcher/Config", "own package not found", error)
                        -1L
                    }
                result.success(code)
            }
            "hostStrategy" ->
                hostCall(result) {
                    // 每次现读配置,不缓存。
                    PatcherUtils.readHostTrustPolicy(appContext)?.let { config ->
                        config.fields["strategy"] as String?
                    }
                }
            "lastBootDiagnostic" -> {
                // Runs on a plain thread because it may block for up to the deadline while
                // polling.
                Thread {
                    // 等在途启动(已开始、既未成功也未失败)收尾,最多等 10 秒。
                    val deadline = System.nanoTime() + 10_000_000_000L
                    // The loop runs only if the host has already been opened, so asking for
                    // diagnostics never forces the host to open just to wait.
                    while (hostLoader.isInitialized()) {
                        val host = host ?: break
                        val booting =
                            synchronized(host.lock) {
                                val state = host.candidate?.state
                                // A boot counts as in flight only while its candidate is loading
                                // and has been neither reported nor marked failed.
                                state != null && state.loading && !state.reported && !state.failed
                            }
                        // Polls every 20 ms, which is about 500 checks at most before the
                        // deadline, and the lock is released between checks.
                        if (!booting || System.nanoTime() >= deadline) break
                        Thread.sleep(20L)
                    }
                    // Diagnostics are read whether the wait ended by completion, by timeout or
                    // because there was no host.
                    val out = PatchUtils.readDiagnostics(appContext)
                    main.post { result.success(out) }
                }.start()
            }
            "inspectPatch" ->
                patchCall(result) {
                    // Without a host, patchable throws, and patchCall turns that into
                    // PATCH_REJECTED with the message.
                    val host = patchable()
                    val header = call.arg<ByteArray>("header")!!
                    synchronized(host.lock) {
                        val parsed =
                            try {
                                PatchFormat.parseHeader(header)
                            } catch (e: IllegalArgumentException) {
                                // A header that cannot be parsed gives fresh=false and a reason
                                // only, with no action or seq keys.
                                return@synchronized mapOf(
                                    "fresh" to false,
                                    "reason" to (e.message ?: "Not a patch file"),
                                )
                            }
                        // A zero payload size marks a withdrawal, not a new patch.
                        val action = if (parsed.payloadSize == 0L) "withdraw" else "publish"
                        // The host check comes first, and the sequence must be strictly greater
                        // than the high-water mark. With a mark of 5, seq 5 is "Not newer" and seq
                        // 6 is fresh.
                        val reason =
                            if (parsed.hostId != host.fingerprint) {
                                "Patch file of another host"
                            } else if (parsed.seq <= host.store.highWater(host.fingerprint)) {
                                "Not newer than the accepted patch"
                            } else {
                                null
                            }
                        mapOf(
                            "fresh" to (reason == null),
                            "action" to action,
                            "seq" to parsed.seq,
                            "reason" to reason,
                        )
                    }
                }
            "applyPatchFile" ->
                patchCall(result) {
                    val host = patchable()
                    val path = call.arg<String>("path")!!
                    // A bound reference, so installPatch's progress reaches this instance's
                    // emitProgress.
                    val progress = ::emitProgress
                    val file = File(path)
                    // 补丁文件上限 320 MiB
                    if (file.length() > 335_544_320L) {
                        // An oversized file is answered with a result map rather than a channel
                        // error.
                        return@patchCall mapOf(
                            "ok" to false,
                            "error" to "SIGNATURE_INVALID",
                            "message" to "Patch too large",
                        )
                    }
                    val bytes =
                        try {
                            // The whole file is loaded into memory, which is why the size cap
                            // above is checked first.
                            FileUtils.readBytes(file)
                        } catch (e: IOException) {
                            return@patchCall mapOf(
                                "ok" to false,
                                "error" to "IO_ERROR",
                                "message" to e.message,
                            )
                        } catch (e: IllegalArgumentException) {
                            return@patchCall mapOf(
                                "ok" to false,
                                "error" to "IO_ERROR",
                                "message" to e.message,
                            )
                        }
                    // The lock is held across verification and install, so the high-water mark and
                    // storage cannot change between checking a patch and writing it.
                    synchronized(host.lock) {
                        HostSupport.prepareStorage(host.store.baseDir)
                        // A single verifying event is sent with received equal to total, both set
                        // to the byte count.
                        progress("verifying", bytes.size.toLong(), bytes.size.toLong())
                        val header =
                            try {
                                // Verification uses this host's fingerprint and the bootstrap key.
                                // Rejection yields SIGNATURE_INVALID.
                                PatchFormat.verify(bytes, host.fingerprint, host.bootstrap.key)
                            } catch (e: IllegalArgumentException) {
                                return@synchronized mapOf(
                                    "ok" to false,
                                    "error" to "SIGNATURE_INVALID",
                                    "message" to e.message,
                                )
                            }
                        val outcome =
                            try {
                                // Only IOException becomes an IO_ERROR result. Any other exception
                                // escapes to patchCall and becomes PATCH_REJECTED.
                                if (header.payloadSize == 0L) host.withdraw(header.seq)
                                else host.installPatch(bytes, header.seq, progress)
                            } catch (e: IOException) {
                                InstallResult(false, "IO_ERROR", e.message)
                            }
                        // Map plus keeps the right-hand value for a duplicate key, so this action
                        // entry wins over any action key in outcome.toMap().
                        outcome.toMap() +
                            mapOf("action" to (if (header.payloadSize == 0L) "withdraw" else "publish"))
                    }
                }
            "reportDartBootError" ->
                hostCall(result) {
                    host?.let { host ->
                        val attempt = call.arg<String>("attempt") ?: host.activePatchId
                        val message = call.arg<String>("message")
                        // Only a Boolean true counts. Any other value, or a missing value, means
                        // no quarantine.
                        val quarantine = call.arg<Any>("quarantine") == true
                        synchronized(host.lock) {
                            val session = host.candidate
                            // Only a report about the current candidate's attempt is acted on.
                            // Reports about other attempts are ignored and answered with null.
                            if (session != null && attempt != null && attempt == session.state.attemptId) {
                                val state = session.state
                                if (attempt == state.attemptId && !state.failed) {
                                    // The first failure report marks the session failed, clears
                                    // the active patch id, records the failure and commits the
                                    // store.
                                    state.failed = true
                                    host.activePatchId = null
                                    host.store.recordFailure(
                                        session.manifest,
                                        message ?: "Dart boot failure",
                                        quarantine,
                                        true,
                                    )
                                    host.store.commit()
                                } else if (quarantine && session.state.failed) {
                                    host.store.recordFailure(
                                        session.manifest,
                                        message ?: "Unsafe startup",
                                        true,
                                        false,
                                    )
                                }
                            }
                        }
                    }
                    null
                }
            "hostUrl" ->
                hostCall(result) {
                    // The trust policy is re-read on every call, so a null policy replies null.
                    PatcherUtils.readHostTrustPolicy(appContext)?.url
                }
            else -> result.notImplemented()
        }
    }

    /**
     * Throws IllegalStateException when no host could be opened.
     */
    private fun patchable(): PatchManager =
        host ?: error("This app was not built with selsario")

    /** 后台线程跑补丁调用,失败回 PATCH_REJECTED。 */
    private fun patchCall(result: CallResult, work: () -> Any?) {
        // Any exception from work becomes PATCH_REJECTED, and the reply is always posted to the
        // main thread.
        Thread {
            try {
                val value = work()
                main.post { result.success(value) }
            } catch (e: Exception) {
                Log.e(TAG, "Patch call failed", e)
                main.post { result.error("PATCH_REJECTED", e.message, null) }
            }
        }.start()
    }

    /** hostCall: 后台线程执行,并在给出 profile 时记录各段时间与 CPU 切片。 */
    private fun hostCall(result: CallResult, profile: CallTiming? = null, work: () -> Any?) {
        // handlerEnd is stamped on the calling thread, before the worker starts, so queue delay is
        // included.
        if (profile != null) {
            profile.handlerEnd = System.nanoTime()
        }
        Thread {
            if (profile != null) {
                // Wall-clock nanoTime marks the queue and operation points, while
                // Debug.threadCpuTimeNanos marks the worker's CPU time at its start and end.
                profile.workerQueueEnd = System.nanoTime()
                profile.workerStart = Debug.threadCpuTimeNanos()
            }
            try {
                val value = work()
                if (profile != null) {
                    profile.operationEnd = System.nanoTime()
                    profile.workerEnd = Debug.threadCpuTimeNanos()
                }
                main.post {
                    if (profile != null) {
                        profile.mainQueueEnd = System.nanoTime()
                        // The record is published into bootProfiler.inflight just before replying,
                        // and then logged.
                        bootProfiler.inflight.set(profile)
                    }
                    try {
                        result.success(value)
                    } finally {
                        // logTiming runs even if result.success throws.
                        if (profile != null) bootProfiler.logTiming(profile)
                    }
                }
            } catch (e: Exception) {
                if (profile != null) {
                    profile.operationEnd = System.nanoTime()
                    profile.workerEnd = Debug.threadCpuTimeNanos()
                }
                main.post {
                    if (profile != null) {
                        profile.mainQueueEnd = System.nanoTime()
                        bootProfiler.inflight.set(profile)
                    }
                    try {
                        // Every failure from work reaches Dart with this code, whatever the
                        // exception type.
                        result.error("BYTECODE_REJECTED", e.message, null)
                    } finally {
                        if (profile != null) bootProfiler.logTiming(profile)
                    }
                }
            }
        }.start()
    }

    companion object {
        /**
         * These channel names must match the ones the Dart side opens.
         */
        private const val CHANNEL = "selsario"
        private const val EVENT_CHANNEL = "selsario/events"
        private const val TAG = "FlutterPatcher/Plugin"
    }
}
