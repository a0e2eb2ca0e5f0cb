/*
 * Cancels the module's current transformer, if one exists, then runs the module's cleanup.
 */
package com.norvolio.videotransformer

class ExportCancelCleanupRunnable(
    private val module: VideoTransformerModule
) : Runnable {
    override fun run() {
        module.transformer?.cancel()
        module.cleanup()
    }
}
