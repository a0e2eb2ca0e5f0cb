/*
 * Starts an export from the spec; an exception thrown while starting runs cleanup and rejects the
 * promise with ExportFailed, carrying the message or a fallback text.
 */
package com.norvolio.videotransformer

import expo.modules.kotlin.Promise

class ExportRunnable(
    private val module: VideoTransformerModule,
    private val spec: ExportSpecRecord,
    private val promise: Promise
) : Runnable {
    override fun run() {
        try {
            module.startExport(spec, promise)
        } catch (e: Exception) {
            module.cleanup()
            promise.reject(ExportFailed(e.message ?: "neznama chyba", e))
        }
    }
}
