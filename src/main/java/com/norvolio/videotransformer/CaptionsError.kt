/*
 * Rejects the captions promise with the given message, wrapped in BackgroundRemovalFailed with no
 * cause.
 */
package com.norvolio.videotransformer

import expo.modules.kotlin.Promise

class CaptionsError(private val promise: Promise) : (String) -> Unit {
    override fun invoke(msg: String) {
        promise.reject(BackgroundRemovalFailed(msg, null))
    }
}
