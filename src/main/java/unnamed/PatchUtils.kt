/*
 * Helpers for reading a patch archive held after the envelope header, checking the files it
 * declares, and recording patch diagnostics. The ZIP readers take offsets relative to the payload,
 * bounds-check them against the ZIP length with checkRange, then read at HEADER_SIZE past them in
 * the whole envelope buffer, in that buffer's byte order. parseSoBundle checks the manifest
 * against the envelope and each listed file against its size or SHA-256 hash. reportEvent and
 * readDiagnostics share one preferences entry that holds only the latest event.
 */
package unnamed

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream
import java.nio.ByteBuffer
import java.security.MessageDigest

object PatchUtils {
    @JvmField val exceptionHandlerKey: Any = Any()

    @JvmStatic fun readUInt16(zipLength: Int, buffer: ByteBuffer, offset: Int): Int {
        checkRange(zipLength, offset.toLong(), 2)
        // The offset counts from the payload start, so adding HEADER_SIZE (146) skips the envelope
        // header: ZIP offset 0 is buffer index 146. The mask makes a stored 0x8000 read as 32768,
        // not -32768.
        return buffer.getShort(PatchFormat.HEADER_SIZE + offset).toInt() and 0xffff
    }

    @JvmStatic fun readUInt32(zipLength: Int, buffer: ByteBuffer, offset: Int): Long {
        checkRange(zipLength, offset.toLong(), 4)
        // Widening to Long before masking makes 0xFFFFFFFF read as 4294967295 rather than -1.
        return buffer.getInt(PatchFormat.HEADER_SIZE + offset).toLong() and 0xffffffffL
    }

    @JvmStatic fun readString(data: ByteArray, zipLength: Int, offset: Int, length: Int): String {
        checkRange(zipLength, offset.toLong(), length.toLong())
        return String(data, PatchFormat.HEADER_SIZE + offset, length, Charsets.UTF_8)
    }

    @JvmStatic fun checkRange(zipLength: Int, offset: Long, size: Long) {
        // The sum is done in Long, so int offsets and lengths cannot wrap. With zipLength 100,
        // offset 98 and size 4, the end is 102 > 100 and the read fails.
        if (offset < 0 || size < 0 || offset + size > zipLength) PatchChecks.fail("ZIP bounds")
    }

    /**
     * Checks the archive's patch_manifest.json against the envelope (fingerprint, seq, kind), the
     * code file against `code{length,sha256}` and each `assets[{key,path,sha256}]` and
     * `fonts[{family,path,sha256}]` file against its hash. Gives the manifest, code, asset and font
     * entries by name, and the manifest bytes.
     */
    @JvmStatic fun parseSoBundle(entries: Map<*, *>, fingerprint: String, seq: Long, kind: String, codeFile: String): SoBundle {
        val files = LinkedHashMap<String, ArchiveEntry>()
        // Looks up the path and requires an entry under a valid relative name. It then checks the
        // length and hash only when given, and records the entry in files in the order checked.
        fun select(path: String, length: Long?, sha256: String?): ArchiveEntry {
            val entry = entries[path] as ArchiveEntry?
            require(entry != null && isValidEntryPath(path)) { "Missing patch file $path" }
            require(length == null || entry.length.toLong() == length) { "Patch file size $path" }
            if (sha256 != null) {
                val digest = MessageDigest.getInstance("SHA-256")
                digest.update(entry.data, entry.offset, entry.length)
                // The digest is rendered as lowercase hex, so a manifest hash written in uppercase
                // never matches.
                require(digest.digest().joinToString("") { "%02x".format(it) } == sha256) { "Patch file hash $path" }
            }
            files[path] = entry
            return entry
        }
        // The manifest itself has no size or hash check; its fields are matched against the
        // envelope values instead.
        val entry = select("patch_manifest.json", null, null)
        val bytes = entry.data.copyOfRange(entry.offset, entry.offset + entry.length)
        val manifest = JSONObject(String(bytes, Charsets.UTF_8))
        require(
            manifest.optString("fingerprint") == fingerprint && manifest.optLong("seq", -1) == seq &&
                manifest.optString("kind") == kind
        ) { "Patch manifest does not match the envelope" }
        // getJSONObject, getLong and getString throw when missing, so a code section is mandatory
        // while the assets and fonts lists may be absent.
        val code = manifest.getJSONObject("code")
        select(codeFile, code.getLong("length"), code.getString("sha256"))
        for (name in listOf("assets", "fonts")) {
            val list = manifest.optJSONArray(name) ?: JSONArray()
            // Each asset or font needs a path and a sha256. A path listed twice is checked again
            // and stored once.
            for (i in 0 until list.length()) list.getJSONObject(i).let { select(it.getString("path"), null, it.getString("sha256")) }
        }
        return SoBundle(files, bytes)
    }

    /** A relative path of plain segments: no leading slash, backslash, empty, "." or ".." segment. */
    @JvmStatic fun isValidEntryPath(path: String): Boolean =
        path.isNotEmpty() && !path.startsWith("/") && '\\' !in path && '\u0000' !in path &&
            path.split('/').none { it.isEmpty() || it == "." || it == ".." }

    @JvmStatic fun copyRange(bytes: ByteArray, from: Int, to: Int): ByteArray = bytes.copyOfRange(from, to)

    @JvmStatic fun closeQuietly(closeable: Closeable, cause: Throwable) {
        try {
            closeable.close()
        } catch (e: Throwable) {
            PatcherUtils.addSuppressedSafely(cause, e)
        }
    }

    @JvmStatic fun sameValue(a: Any?, b: Any?): Boolean = a == b

    /** Reads the stream to its end and closes it; more than max bytes fails with "<label> too large". */
    @JvmStatic fun readExactly(input: InputStream, max: Int, label: String): ByteArray = input.use {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val read = it.read(buffer)
            if (read < 0) break
            // The check runs before each write, so exactly max bytes is accepted and max + 1
            // fails.
            require(out.size() + read.toLong() <= max) { "$label too large" }
            out.write(buffer, 0, read)
        }
        out.toByteArray()
    }

    /** Records the last diagnostic, replacing the one before; readDiagnostics gives it back. */
    @JvmStatic @JvmOverloads fun reportEvent(
        context: Context,
        status: String,
        versionCode: Long? = null,
        detail: String? = null,
        version: String? = null,
        crashes: Int? = null,
    ) {
        val event = JSONObject().put("status", status).putOpt("versionCode", versionCode).putOpt("detail", detail)
            .putOpt("version", version).putOpt("crashes", crashes)
        // commit writes synchronously, and its boolean result is ignored.
        diagnostics(context).edit().putString("last", event.toString()).commit()
    }

    /** The last recorded diagnostic (strings and numbers only), or null when none was recorded. */
    @JvmStatic fun readDiagnostics(context: Context): LinkedHashMap<String, Any?>? {
        // The elvis returns null from the function when no event was ever recorded.
        val event = JSONObject(diagnostics(context).getString("last", null) ?: return null)
        // Keys come in the order the parsed JSONObject iterates them, kept by the LinkedHashMap.
        return event.keys().asSequence().associateWithTo(LinkedHashMap()) { event.get(it) }
    }

    private fun diagnostics(context: Context) = context.getSharedPreferences("selsario_diagnostics", Context.MODE_PRIVATE)
}
