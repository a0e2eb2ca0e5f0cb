/*
 * Logs a background-removal failure and rejects the promise with BackgroundRemovalFailed, keeping
 * the original error as cause.
 */
package com.norvolio.videotransformer

import android.util.Log
import expo.modules.kotlin.Promise

class RemoveBackgroundError(private val promise: Promise) : (Exception) -> Unit {
    override fun invoke(error: Exception) {
        // With no message, the exception's simple class name serves as the raw text.
        val raw = error.message ?: error.javaClass.simpleName
        // Model sa este moze stahovat (Google Play services) — povedz to user-ovi po slovensky.
        val msg = if (raw.contains("download", true) || raw.contains("module", true)
            || raw.contains("Waiting", true)) {
            "Model na odstranenie pozadia sa este stahuje (Google Play services). Skus o chvilu znova."
        } else raw
        // The log keeps the raw text even when the user sees the replacement.
        Log.e("VideoTransformer", "removeBackground zlyhal: $raw", error)
        promise.reject(BackgroundRemovalFailed(msg, error))
    }
}
