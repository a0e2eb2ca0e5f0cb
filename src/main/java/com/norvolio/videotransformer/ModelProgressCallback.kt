/*
 * Forwards each model progress update as an onModelProgress event, with the Float widened to
 * Double and the state passed through.
 */
package com.norvolio.videotransformer

class ModelProgressCallback(private val module: VideoTransformerModule) : (Float, String) -> Unit {
    override fun invoke(progress: Float, state: String) {
        module.sendEvent("onModelProgress", mapOf("progress" to progress.toDouble(), "state" to state))
    }
}
