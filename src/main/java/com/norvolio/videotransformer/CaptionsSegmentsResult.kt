/*
 * Resolves the captions promise with the segments, each turned into a map of startUs, endUs and
 * text, keeping their order.
 */
package com.norvolio.videotransformer

import expo.modules.kotlin.Promise

class CaptionsSegmentsResult(private val promise: Promise) : (List<SpeechCaptions.Segment>) -> Unit {
    override fun invoke(segments: List<SpeechCaptions.Segment>) {
        promise.resolve(segments.map { mapOf("startUs" to it.startUs, "endUs" to it.endUs, "text" to it.text) })
    }
}
