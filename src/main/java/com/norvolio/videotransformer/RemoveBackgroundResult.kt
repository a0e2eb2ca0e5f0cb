package com.norvolio.videotransformer

import expo.modules.kotlin.Promise

class RemoveBackgroundResult(private val promise: Promise) : (BackgroundRemover.Result) -> Unit {
    override fun invoke(result: BackgroundRemover.Result) {
        promise.resolve(
            mapOf(
                "uri" to "file://${result.path}", "path" to result.path,
                "width" to result.width, "height" to result.height,
                "cropped" to result.cropped, "fallback" to result.fallback,
            )
        )
    }
}
