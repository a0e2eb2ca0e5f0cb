package com.norvolio.videotransformer

import expo.modules.kotlin.Promise

class RemoveBackgroundRunnable(
    private val module: VideoTransformerModule,
    private val uri: String,
    private val outPath: String,
    private val mode: String?,
    private val promise: Promise
) : Runnable {
    override fun run() {
        BackgroundRemover.remove(module.context, uri, outPath.removePrefix("file://"), mode ?: "auto", RemoveBackgroundResult(promise), RemoveBackgroundError(promise))
    }
}
