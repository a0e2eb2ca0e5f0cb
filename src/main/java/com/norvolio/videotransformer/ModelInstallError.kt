package com.norvolio.videotransformer

import expo.modules.kotlin.Promise

class ModelInstallError(private val promise: Promise) : (Exception) -> Unit {
    override fun invoke(p1: Exception) {
        // A null exception message falls back to the Slovak default text.
        promise.reject(BackgroundRemovalFailed(p1.message ?: "instalacia modulu zlyhala", p1))
    }
}
