package com.norvolio.videotransformer

import expo.modules.kotlin.Promise

class RemoveBackgroundResult(private val promise: Promise) : (BackgroundRemover.Result) -> Unit {
    override fun invoke(p1: BackgroundRemover.Result) {
        promise.resolve(
            mapOf(
                "uri" to "file://${p1.path}", "path" to p1.path,
                "width" to p1.width, "height" to p1.height,
                "cropped" to p1.cropped, "fallback" to p1.fallback,
            )
        )
    }
}
