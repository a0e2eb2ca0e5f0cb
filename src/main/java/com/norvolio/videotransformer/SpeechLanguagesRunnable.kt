/*
 * Queries SpeechCaptions for its language lists and passes them to SpeechLanguagesResult, which
 * resolves the promise.
 */
package com.norvolio.videotransformer

import expo.modules.kotlin.Promise

class SpeechLanguagesRunnable(
    private val module: VideoTransformerModule,
    private val promise: Promise
) : Runnable {
    override fun run() {
        SpeechCaptions.languages(module.context, SpeechLanguagesResult(promise))
    }
}
