/*
 * Gathers static helpers for a host that receives patches. The central path is
 * readHostTrustPolicy, which reads a JSON envelope packed in the APK and passes it to parsePolicy,
 * which checks its canonical form, hash and field formats. getOrCreateInstance then turns the
 * policy into one shared PatchManager per files directory and strategy, and readBootConfig
 * asks that service for a payload. Alongside these sit coroutine channel and exception helpers, a
 * lock-free segment list walk, and Pigeon channel registration for the WebView and SslCertificate
 * APIs. The companion keeps no mutable state of its own apart from what the cache and the shared
 * tokens provide.
 */
package unnamed

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaExtractor
import android.os.Build
import android.os.Bundle
import android.util.Log
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Base64
import java.util.LinkedHashMap
import java.util.TreeMap
import java.util.concurrent.CancellationException
import java.util.regex.Pattern
import java.util.zip.ZipFile

/**
 * Subclasses supply the five abstract operations on PendingFuture and FutureWaiter. The companion
 * helpers never call them, so they can be used without an instance.
 */
abstract class PatcherUtils {
    companion object {

        @JvmField
        val closedToken: StateToken = StateToken("CLOSED", 3)

        @JvmField
        val conditionFalseToken: StateToken = StateToken("CONDITION_FALSE", 3)

        @JvmField
        val tag015 = byteArrayOf(48, 49, 53, 0)

        @JvmField
        val tag010 = byteArrayOf(48, 49, 48, 0)

        @JvmField
        val tag009 = byteArrayOf(48, 48, 57, 0)

        @JvmField
        val tag005 = byteArrayOf(48, 48, 53, 0)

        @JvmField
        val tag001 = byteArrayOf(48, 48, 49, 0)

        @JvmField
        val tag001Alt = byteArrayOf(48, 48, 49, 0)

        @JvmField
        val tag002 = byteArrayOf(48, 48, 50, 0)

        @JvmStatic
        fun addSuppressedSafely(error: Throwable, suppressed: Throwable) {
            if (error === suppressed) return;
            val sdkLevel = SdkLevel.value
            if (sdkLevel != null && sdkLevel < 19) {
                SuppressedMethodHolder.method?.invoke(error, suppressed)
            } else {
                error.addSuppressed(suppressed)
            }
        }

        @JvmStatic
        fun readBootConfig(
            context: Context,
            host: PatchManager?,
            fingerprint: String,
            hostKey: String?
        ): LinkedHashMap<*, *>? = try {
            host?.loadCandidatePayload(fingerprint, hostKey)
        } catch (error: Exception) {
            PatchUtils.reportEvent(
                context,
                "UNKNOWN",
                detail = "Boot payload rejected: ${error.message}"
            )
            null
        }

        @JvmStatic
        suspend fun consumeChannel(
            channel: ChannelConsumer,
            source: ChannelReceiver,
            publisher: Boolean
        ) {
            var cancellation: Throwable? = null
            try {
                val iterator = ChannelIterator(source.channel)
                while (iterator.hasNext()) {
                    // After each hasNext the iterator holds the received value in receiveResult,
                    // and this code resets it to the pending marker. Reading the same slot twice
                    // without a fresh hasNext would therefore hit the check below.
                    val marker = iterator.receiveResult
                    val pending = ChannelStateRef.pending
                    check(marker !== pending) {
                        "`hasNext()` has not been invoked"
                    }
                    iterator.receiveResult = pending
                    if (marker === ChannelStateRef.closed) {
                        // A closed marker rethrows the channel's own close cause when it has one,
                        // so the consumer sees why the channel ended instead of a generic
                        // exception.
                        throw iterator.channel.closeCause() ?: ChannelClosedException("Channel was closed")
                    }
                    channel.emit(marker)
                }
            } catch (error: Throwable) {
                cancellation = error
                throw error
            } finally {
                // Only a publisher cancels the source, and only here. On normal completion the
                // cause is null. A CancellationException failure is passed on as is, and any other
                // failure is wrapped in a new CancellationException whose cause is the original,
                // so the source learns why consumption stopped.
                if (publisher) {
                    val cause = cancellation?.let { failure ->
                        failure as? CancellationException
                            ?: CancellationException("Channel was consumed, consumer had failed").also { it.initCause(failure) }
                    }
                    source.cancel(cause)
                }
            }
        }

        @JvmStatic
        fun toBundle(value: Map<String, String>): Bundle {
            val bundle = Bundle()
            for ((key, entryValue) in value) {
                bundle.putString(key, entryValue)
            }
            return bundle
        }

        // Walks the linked segments from start until one with an id of at least the requested one,
        // appending new segments where the list ends.
        @JvmStatic
        fun findSegment(id: Long, start: InitialSegment): Any {
            var current: CleanableReference = start
            val factory = SegmentFactory.instance
            while (true) {
                var previous = current
                while (true) {
                    val size = previous.id
                    // A segment is returned only if it already covers the requested id and is not
                    // marked cleanable. A cleanable segment is stepped over even when its size is
                    // large enough.
                    if (size >= id && !previous.isCleanable()) return previous
                    val next = UnsafeAccess.unsafe.getObjectVolatile(previous, CleanupBase.nextOffset)
                    val closed = closedToken
                    if (next === closed) return closed
                    val nextReference = next as CleanableReference?
                    if (nextReference != null) {
                        current = nextReference
                        break
                    }
                    // The new segment's id is one past the current tail's, so for a tail with id 5
                    // the appended segment has id 6.
                    val created = factory.create(size + 1L, previous) as CleanableReference
                    do {
                        val unsafe = UnsafeAccess.unsafe
                        val offset = CleanupBase.nextOffset
                        // The compare-and-swap links the new segment only if next is still null.
                        // If another thread won the race, the loop exits once the link is
                        // non-null, and the inner loop then reads and follows the other thread's
                        // segment.
                        if (unsafe.compareAndSwapObject(previous, offset, null, created)) {
                            // Once a successor exists, a cleanable tail can be unlinked. Doing
                            // this before the append would drop the list's only end.
                            if (previous.isCleanable()) previous.remove()
                            previous = created
                            break
                        }
                    } while (unsafe.getObjectVolatile(previous, offset) == null)
                }
            }
        }

        @JvmStatic
        fun handleCoroutineException(context: Releaser, error: Throwable) {
            var cause = error
            try {
                val handler = context.get(PatchUtils.exceptionHandlerKey) as ExceptionHandler?
                if (handler != null) {
                    handler.onError(cause)
                    return
                }
            } catch (failure: Throwable) {
                // If the handler threw a different exception, that failure becomes the cause of a
                // RuntimeException that also carries the original error as suppressed, so the
                // fallback sees both. If the handler rethrew the same error, it is passed on
                // unwrapped.
                if (cause !== failure) {
                    val wrapped = RuntimeException("Exception while trying to handle coroutine exception", failure)
                    addSuppressedSafely(wrapped, cause)
                    cause = wrapped
                }
                FallbackExceptionHandler.handle(context, cause)
                return
            }
            FallbackExceptionHandler.handle(context, cause)
        }

        @JvmStatic
        fun bitToIndex(type: Int): Int = when (type) {
            1 -> 0;
            2 -> 1;
            4 -> 2;
            8 -> 3;
            16 -> 4;
            32 -> 5;
            64 -> 6;
            128 -> 7;
            256 -> 8;
            512 -> 9;
            else -> {
                PatchChecks.fail("type needs to be >= FIRST and <= LAST, type=$type");
                0
            }
        }

        @JvmStatic
        fun subscribeWithDefaults(
            receiver: WsListenerRegistry,
            replay: Boolean,
            retry: ListenerCallback,
            flags: Int
        ): ListenerHandle {
            // Flag bit 0x1 turns replay off and bit 0x2 requests immediate delivery. For example,
            // flags = 3 subscribes with replay false and immediate true whatever replay was
            // passed.
            var realReplay = replay
            var immediate = false
            if ((flags and 0x1) != 0) {
                realReplay = false
            }
            if ((flags and 0x2) != 0) {
                immediate = true
            }
            return receiver.subscribe(realReplay, immediate, retry)
        }

        @JvmStatic
        fun isContentSizingEnabled(context: Context): Boolean {
            val applicationContext = context.applicationContext
            var metaData: Bundle? = null
            try {
                val packageManager = applicationContext.packageManager
                val applicationInfo =
                    packageManager.getApplicationInfo(applicationContext.packageName, PackageManager.GET_META_DATA)
                metaData = applicationInfo.metaData
            } catch (e: PackageManager.NameNotFoundException) {
                Log.e("ContentSizingFlag", "Could not get metadata", e)
            }
            return metaData?.getBoolean("io.flutter.embedding.android.EnableContentSizing", false) ?: false
        }

        @JvmStatic
        fun readHostTrustPolicy(context: Context): HostTrustPolicy? {
            // The ZipFile is opened on the installed APK and closed by use on every path,
            // including the early null return when the asset is absent.
            ZipFile(context.applicationInfo.sourceDir).use { zip ->
                val entry = zip.getEntry("assets/selsario/host-trust.json") ?: return null
                // The API level is checked only after the asset is found, so an app without the
                // asset returns null on any API level instead of failing.
                check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { "Patchable host requires Android API 28+" }
                // The declared entry size must be between 1 and 24000 bytes. readExactly is also
                // capped at 24000, so an oversized entry is rejected before any bytes are read.
                require(entry.size in 1..24000L) { "Host policy size" }
                val bytes = PatchUtils.readExactly(zip.getInputStream(entry), 24000, "Host policy")
                val policy = parsePolicy(String(bytes, Charsets.UTF_8))!!
                val current = policy.fields
                // The policy must name this package, this exact version code and the device's
                // primary ABI. ownVersionCode returns -1 on lookup failure, which can never equal
                // a signed version_code because that field only matches digits starting with 1 to
                // 9.
                require(
                    current["application_id"] == context.packageName &&
                            current["version_code"] == ownVersionCode(context).toString() &&
                            Build.SUPPORTED_ABIS.firstOrNull() == policy.fields["abi"]
                ) { "Host policy target" }
                return policy
            }
        }

        @JvmStatic
        fun getOrCreateInstance(
            context: Context,
            policy: HostTrustPolicy
        ): PatchManager {
            // Any strategy other than "so" falls back to BYTECODE, though parsePolicy only lets
            // "bytecode" or "so" through.
            val strategy = when (policy.fields.getValue("strategy")) {
                "so" -> PatchKind.SO;
                else -> PatchKind.BYTECODE
            }
            // Locking the shared cache makes the lookup and insertion atomic, so concurrent
            // callers with the same files directory and strategy get a single PatchManager.
            // For example, a files path /data/x/files with the SO kind is keyed as
            // "/data/x/files:" followed by that kind's name.
            return synchronized(PatchManager.cache) {
                PatchManager.cache.getOrPut("${context.filesDir.path}:${strategy.typeName()}") {
                    PatchManager(context, policy, strategy)
                }
            }
        }

        @JvmStatic
        @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
        fun parsePolicy(text: String): HostTrustPolicy? {
            // The envelope carries the policy as an embedded JSON string plus separate
            // policy_sha256, fingerprint and optional url members. Malformed JSON or a missing
            // required member throws JSONException instead of returning null.
            val envelope = JSONObject(text)
            val policy = envelope.getString("policy")
            val values = JSONObject(policy)
            val source = LinkedHashMap<String, String>()
            for (key in values.keys()) {
                val value = values.get(key)
                // Every policy value must be a JSON string. A number or nested object rejects the
                // whole policy.
                if (value !is String) {
                    PatchChecks.fail("Host policy strings");
                    return null
                }
                source[key] = value
            }
            // The signed policy text must be the sorted, compact form of its own fields
            val canonical = TreeMap(source)
                .entries
                .joinToString(",", "{", "}") { (key, value) ->
                    """"${key.replace("\"", "\\\"")}":"${value.replace("\"", "\\\"")}""""
                }
            // For fields b = "2" and a = "x", the canonical text is {"a":"x","b":"2"}. Any
            // whitespace or different key order in the embedded string fails this comparison, even
            // when it parses to the same fields.
            if (policy != canonical) {
                PatchChecks.fail("Host policy canonical form")
                return null
            }
            // The key set must equal HostTrustPolicy.policyKeys exactly, with nothing extra and
            // nothing missing, and the schema value must be "2".
            if (source.keys != HostTrustPolicy.policyKeys || source["schema"] != "2") {
                PatchChecks.fail("Host policy fields")
                return null
            }
            // The hash is taken over the UTF-8 bytes of the policy string itself and rendered as
            // 64 lowercase hex characters. An uppercase hex value in the envelope therefore never
            // matches.
            val expected = MessageDigest.getInstance("SHA-256")
                .digest(policy.toByteArray(Charsets.UTF_8))
                .joinToString("") {
                    "%02x".format(
                        it
                    )
                }
            if (expected != envelope.getString("policy_sha256")) {
                PatchChecks.fail("Host policy hash")
                return null
            }
            // Builds the result fields in signedFields order. The fingerprint alone comes from the
            // envelope and every other field from the hashed policy, so getValue throws if
            // signedFields names a field the policy lacks.
            val signed = HostTrustPolicy.signedFields.associateWithTo(LinkedHashMap<String, String>()) {
                if (it == "fingerprint") envelope.getString(it) else source.getValue(it)
            }
            if (!matchesPattern(signed, "fingerprint", "[0-9a-f]{64}")) {
                PatchChecks.fail("Fingerprint")
                return null
            }
            if (!matchesPattern(signed, "application_id", "[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")) {
                PatchChecks.fail("Application")
                return null
            }
            if (!matchesPattern(signed, "channel", "[A-Za-z0-9_]{1,64}") ||
                !matchesPattern(signed, "flavor", "[A-Za-z0-9_]{1,64}")
            ) {
                PatchChecks.fail("Channel/flavor")
                return null
            }
            // Allows one to ten digits with no leading zero, then caps the value at 2100000000.
            // The toLong conversion cannot overflow, because ten digits always fit in a Long.
            if (!matchesPattern(signed, "version_code", "[1-9][0-9]{0,9}") ||
                signed.getValue("version_code").toLong() > 2100000000L
            ) {
                PatchChecks.fail("Version code")
                return null
            }
            // Only arm64-v8a is accepted here, and readHostTrustPolicy additionally requires it to
            // be the device's first supported ABI.
            if (signed["abi"] != "arm64-v8a" || !setOf<String?>("bytecode", "so").contains(signed["strategy"])) {
                PatchChecks.fail("ABI/strategy")
                return null
            }
            // A key text of "-" means the policy has no key, so the HostTrustPolicy is built with
            // a null key.
            val keyText = source.getValue("fptc_key").takeUnless { it == "-" }
            val key: ByteArray?
            if (keyText != null) {
                key = Base64.getDecoder().decode(keyText)
                // The key must decode to exactly 32 bytes and re-encode to the identical text.
                // This rejects encodings with unusual padding or trailing bits that still decode.
                // Invalid Base64 makes decode throw IllegalArgumentException instead of returning
                // null.
                if (key.size != 32 || Base64.getEncoder().encodeToString(key) != keyText) {
                    PatchChecks.fail("Host key encoding")
                    return null
                }
            } else {
                key = null
            }
            // The url is optional and sits outside the hashed policy, so it is not covered by the
            // policy hash. It only has to begin with an http or https scheme.
            val url = if (envelope.has("url")) envelope.getString("url") else null
            if (url != null && !url.startsWith("https://") && !url.startsWith("http://")) {
                PatchChecks.fail("Host URL")
                return null
            }
            return HostTrustPolicy(signed, key, url)
        }

        @JvmStatic
        fun matchesPattern(values: LinkedHashMap<String, String>, key: String, regex: String): Boolean {
            val pattern = Pattern.compile(regex)
            return pattern.matcher(values.getValue(key)).matches()
        }

        @JvmStatic
        fun applyHeifTrackMetadata(metadata: ImageMetadata, extractor: MediaExtractor) {
            try {
                val trackCount = extractor.trackCount
                var rotation = 0
                for (track in 0 until trackCount) {
                    val trackFormat = extractor.getTrackFormat(track)
                    val mime = trackFormat.getString("mime")
                    if (mime != null && mime.startsWith("image/")) {
                        if (trackFormat.containsKey("rotation-degrees")) {
                            rotation = trackFormat.getInteger("rotation-degrees")
                        }
                        // A quarter turn swaps the reported width and height
                        if (rotation == 90 || rotation == 270) {
                            metadata.height = metadata.decodedWidth
                            metadata.width = metadata.decodedHeight
                        } else {
                            metadata.height = metadata.decodedHeight
                            metadata.width = metadata.decodedWidth
                        }
                        metadata.rotation = rotation
                        return
                    }
                }
            } catch (e: Exception) {
                // Extractor errors are logged and swallowed, so callers keep whatever dimensions
                // the metadata already held.
                Log.e("MediaMetadataReader", "Failed to decode HEIF image using MediaExtractor", e)
            }
        }

        @JvmStatic
        fun ensureMainProcess(context: Context) {
            // Returns quietly only on API 28 or later when the current process name equals the
            // package name. Older API levels and secondary processes both reach PatchChecks.fail.
            if (Build.VERSION.SDK_INT >= 28 && Application.getProcessName() == context.packageName) {
                return;
            }

            PatchChecks.fail("Patches are managed by the default application process on API 28+");
        }

        @JvmStatic
        fun setupSslCertificateChannels(
            messenger: BinaryMessenger,
            api: WebViewInstance?
        ) {
            val registrar = api?.registrar
            // Without an api, a FallbackCodec is used so that the channels can still be
            // constructed.
            val codec = if (registrar != null) registrar.getCodec() else FallbackCodec(0)

            // Each channel's position in this list, from 0 to 4, is passed to
            // SslCertificateHandler along with the api, so reordering the list changes which
            // handler number each channel name receives.
            for ((index, entry) in listOf(
                "dev.flutter.pigeon.webview_flutter_android.SslCertificate.getIssuedBy",
                "dev.flutter.pigeon.webview_flutter_android.SslCertificate.getIssuedTo",
                "dev.flutter.pigeon.webview_flutter_android.SslCertificate.getValidNotAfterMsSinceEpoch",
                "dev.flutter.pigeon.webview_flutter_android.SslCertificate.getValidNotBeforeMsSinceEpoch",
                "dev.flutter.pigeon.webview_flutter_android.SslCertificate.getX509Certificate",
            ).withIndex()) {
                val channel = PigeonChannel(messenger, entry, codec, 2)
                // A null api registers a null handler on every channel instead of skipping them.
                channel.setHandler(if (api != null) SslCertificateHandler(api, index) else null)
            }
        }

        @JvmStatic
        fun setupWebViewChannels(
            messenger: BinaryMessenger,
            api: WebViewInstance?
        ) {
            val registrar = api?.registrar
            val codec = if (registrar != null) registrar.getCodec() else FallbackCodec(0)

            // Each channel name carries its own fixed number, which is handed to WebViewHandler.
            // These numbers do not follow list order, for example goForward is 11 and
            // setDownloadListener is 1, so an entry must keep its pairing when the list is edited.
            for (entry in listOf(
                "dev.flutter.pigeon.webview_flutter_android.WebView.pigeon_defaultConstructor" to 0,
                "dev.flutter.pigeon.webview_flutter_android.WebView.settings" to 2,
                "dev.flutter.pigeon.webview_flutter_android.WebView.loadData" to 6,
                "dev.flutter.pigeon.webview_flutter_android.WebView.loadDataWithBaseUrl" to 7,
                "dev.flutter.pigeon.webview_flutter_android.WebView.loadUrl" to 8,
                "dev.flutter.pigeon.webview_flutter_android.WebView.postUrl" to 9,
                "dev.flutter.pigeon.webview_flutter_android.WebView.getUrl" to 10,
                "dev.flutter.pigeon.webview_flutter_android.WebView.canGoBack" to 12,
                "dev.flutter.pigeon.webview_flutter_android.WebView.canGoForward" to 13,
                "dev.flutter.pigeon.webview_flutter_android.WebView.goBack" to 14,
                "dev.flutter.pigeon.webview_flutter_android.WebView.goForward" to 11,
                "dev.flutter.pigeon.webview_flutter_android.WebView.reload" to 15,
                "dev.flutter.pigeon.webview_flutter_android.WebView.clearCache" to 16,
                "dev.flutter.pigeon.webview_flutter_android.WebView.evaluateJavascript" to 17,
                "dev.flutter.pigeon.webview_flutter_android.WebView.getTitle" to 18,
                "dev.flutter.pigeon.webview_flutter_android.WebView.setWebContentsDebuggingEnabled" to 19,
                "dev.flutter.pigeon.webview_flutter_android.WebView.setWebViewClient" to 20,
                "dev.flutter.pigeon.webview_flutter_android.WebView.addJavaScriptChannel" to 21,
                "dev.flutter.pigeon.webview_flutter_android.WebView.removeJavaScriptChannel" to 22,
                "dev.flutter.pigeon.webview_flutter_android.WebView.setDownloadListener" to 1,
                "dev.flutter.pigeon.webview_flutter_android.WebView.setWebChromeClient" to 3,
                "dev.flutter.pigeon.webview_flutter_android.WebView.setBackgroundColor" to 4,
                "dev.flutter.pigeon.webview_flutter_android.WebView.destroy" to 5,
            )) {
                val channelName = entry.component1()
                val marker = entry.component2()
                val channel = PigeonChannel(messenger, channelName, codec, 2)
                channel.setHandler(if (api != null) WebViewHandler(api, marker) else null)
            }
        }

        @JvmStatic
        private fun ownVersionCode(context: Context): Long = try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
            else @Suppress("DEPRECATION") info.versionCode.toLong()
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e("FlutterPatcher/Config", "own package not found", e)
            -1L
        }
    }

    abstract fun canHandle(future: PendingFuture, listener: FutureListener?): Boolean

    abstract fun onName(
        future: PendingFuture,
        expected: Any?,
        update: Any?
    ): Boolean

    abstract fun onCompare(
        future: PendingFuture,
        expected: FutureWaiter?,
        update: FutureWaiter?
    ): Boolean

    abstract fun onClose(waiter: FutureWaiter?, next: FutureWaiter?)

    abstract fun onThreadName(waiter: FutureWaiter?, thread: Thread?)
}
