package unnamed

import android.content.Context
import java.io.File

object HostSupport {
    /**
     * The shared host for this policy. A shared-library host resolves its candidate here, under
     * the lock, since nothing else does so for that kind, and records its attempt: a shared
     * library loads with the engine, so its attempt starts here.
     */
    @JvmStatic
    fun openHost(context: Context, policy: HostTrustPolicy): PatchManager {
        val host = PatcherUtils.getOrCreateInstance(context, policy)
        if (host.loader.isSharedLibrary) synchronized(host.lock) {
            host.resolveCandidate()?.let { host.store.persistAccepted(it.manifest) }
        }
        return host
    }

    /** Creates the patch directory and removes the *.pending leftovers of an interrupted install. */
    @JvmStatic
    fun prepareStorage(root: File) {
        if (!root.isDirectory && !root.mkdirs()) error("Cannot create ${root.name}")
        root.listFiles { file -> file.name.endsWith(".pending") }?.forEach { FileUtils.deleteRecursively(it) }
    }
}
