/*
 * Forwards each recognition progress value as an onCaptionsProgress event, widened to Double and
 * tagged with state recognizing.
 */
package com.norvolio.videotransformer

class CaptionsProgressCallback(private val module: VideoTransformerModule) : (Float) -> Unit {
    override fun invoke(progress: Float) {
        module.sendEvent("onCaptionsProgress", mapOf("progress" to progress.toDouble(), "state" to "recognizing"))
    }
}
