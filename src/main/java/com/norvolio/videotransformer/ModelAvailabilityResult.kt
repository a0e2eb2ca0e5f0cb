package com.norvolio.videotransformer

import expo.modules.kotlin.Promise

/**
 * Resolves with {available: Boolean} once the model check reports back.
 */
class ModelAvailabilityResult(private val promise: Promise) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        promise.resolve(mapOf("available" to p1))
    }
}
