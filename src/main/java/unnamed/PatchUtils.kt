package unnamed

import android.content.Context
import java.io.Closeable
import java.io.InputStream
import java.nio.ByteBuffer

object PatchUtils {
    @JvmField val exceptionHandlerKey: Any = Any()

    @JvmStatic fun readUInt16(zipLength: Int, buffer: ByteBuffer, offset: Int): Int = TODO()
    @JvmStatic fun readUInt32(zipLength: Int, buffer: ByteBuffer, offset: Int): Long = TODO()
    @JvmStatic fun readString(data: ByteArray, zipLength: Int, offset: Int, length: Int): String = TODO()
    @JvmStatic fun checkRange(zipLength: Int, offset: Long, size: Long): Unit = TODO()
    @JvmStatic fun parseSoBundle(entries: Map<*, *>, fingerprint: String, seq: Long, kind: String, codeFile: String): SoBundle = TODO()
    @JvmStatic fun isValidEntryPath(path: String): Boolean = TODO()
    @JvmStatic fun copyRange(bytes: ByteArray, from: Int, to: Int): ByteArray = bytes.copyOfRange(from, to)
    @JvmStatic fun closeQuietly(closeable: Closeable, cause: Throwable): Unit = TODO()
    @JvmStatic fun sameValue(a: Any?, b: Any?): Boolean = a == b
    @JvmStatic fun readExactly(input: InputStream, max: Int, label: String): ByteArray = TODO()
    @JvmStatic @JvmOverloads fun reportEvent(context: Context, status: String, versionCode: Long? = null, detail: String? = null): Unit = TODO()
    @JvmStatic fun readDiagnostics(context: Context): LinkedHashMap<String, Any?>? = TODO()
}
