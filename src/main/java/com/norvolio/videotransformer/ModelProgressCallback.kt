package com.norvolio.videotransformer

/**
 * Relays model progress as onModelProgress; the Float progress is widened to Double.
 */
class ModelProgressCallback(private val module: VideoTransformerModule) : (Float, String) -> Unit {
    override fun invoke(p1: Float, p2: String) {
        module.sendEvent("onModelProgress", mapOf("progress" to p1.toDouble(), "state" to p2))
    }
}
