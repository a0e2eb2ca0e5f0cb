/*
 * Runs one caption job by handing the module's context, the uri and the language to
 * SpeechCaptions.transcribe, with callbacks that report progress and status as events and settle
 * the promise with segments or an error.
 */
package com.norvolio.videotransformer

import expo.modules.kotlin.Promise

class CaptionsRunnable(
    private val module: VideoTransformerModule,
    private val uri: String,
    private val language: String,
    private val promise: Promise
) : Runnable {
    override fun run() {
        SpeechCaptions.transcribe(module.context, uri, language,
            CaptionsProgressCallback(module),
            CaptionsSegmentsResult(promise),
            CaptionsError(promise),
            CaptionsStatusCallback(module),
        )
    }
}
