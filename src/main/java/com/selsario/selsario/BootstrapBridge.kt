package com.selsario.selsario

import android.content.Context
import unnamed.PatchManager

/** Holds the context and a provider of the host; the host is only asked for, never loaded here. */
class BootstrapBridge(val context: Context, hostProvider: () -> PatchManager?) {
    var hostProvider: (() -> PatchManager?)? = hostProvider
        private set

    fun close() {
        hostProvider = null
    }
}
