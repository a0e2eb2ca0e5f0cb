/*
 * Asks BackgroundRemover to ensure its model is present, reporting progress as onModelProgress
 * events and settling the promise with availability or an install error.
 */
package com.norvolio.videotransformer

import expo.modules.kotlin.Promise

class ModelInstallRunnable(
    private val module: VideoTransformerModule,
    private val promise: Promise
) : Runnable {
    override fun run() {
        BackgroundRemover.ensureModel(
            module.context,
            ModelProgressCallback(module),
            ModelAvailabilityResult(promise),
            ModelInstallError(promise)
        )
    }
}
