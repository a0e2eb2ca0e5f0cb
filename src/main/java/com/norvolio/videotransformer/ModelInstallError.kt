/*
 * Rejects the model install promise with BackgroundRemovalFailed, using the error's message or a
 * fixed fallback, with the error as cause.
 */
package com.norvolio.videotransformer

import expo.modules.kotlin.Promise

class ModelInstallError(private val promise: Promise) : (Exception) -> Unit {
    override fun invoke(error: Exception) {
        promise.reject(BackgroundRemovalFailed(error.message ?: "instalacia modulu zlyhala", error))
    }
}
