/*
 * Starts a person-matte export for one time range of a clip; exceptions thrown while starting run
 * cleanup and reject the promise with ExportFailed.
 */
package com.norvolio.videotransformer

import expo.modules.kotlin.Promise

class PersonMatteRunnable(
    private val module: VideoTransformerModule,
    private val uri: String,
    private val outPath: String,
    private val inUs: Double,
    private val outUs: Double,
    private val style: String?,
    private val color: String?,
    private val emoji: String?,
    private val promise: Promise
) : Runnable {
    override fun run() {
        try {
            // Missing options fall back to style person, color #000000 and an empty emoji string.
            val effect = PersonMatteEffect.Style(style ?: "person", color ?: "#000000", emoji ?: "")
            // toLong truncates the bounds toward zero, so an inUs of 1500.9 becomes 1500.
            module.startPersonMatte(uri, outPath, inUs.toLong(), outUs.toLong(), effect, promise)
        } catch (e: Exception) {
            module.cleanup()
            promise.reject(ExportFailed(e.message ?: "neznama chyba", e))
        }
    }
}
