/*
 * Reports a status change as an onCaptionsProgress event, with progress fixed at 0.0 and the given
 * string as state.
 */
package com.norvolio.videotransformer

class CaptionsStatusCallback(private val module: VideoTransformerModule) : (String) -> Unit {
    override fun invoke(s: String) {
        module.sendEvent("onCaptionsProgress", mapOf("progress" to 0.0, "state" to s))
    }
}
