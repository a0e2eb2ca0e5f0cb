package com.norvolio.videotransformer

class CaptionsProgressCallback(private val module: VideoTransformerModule) : (Float) -> Unit {
    override fun invoke(p1: Float) {
        // Progress events always carry the state "recognizing".
        module.sendEvent("onCaptionsProgress", mapOf("progress" to p1.toDouble(), "state" to "recognizing"))
    }
}
