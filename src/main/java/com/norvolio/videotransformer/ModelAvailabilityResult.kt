/*
 * Resolves the promise with a map whose single available key holds the reported flag.
 */
package com.norvolio.videotransformer

import expo.modules.kotlin.Promise

class ModelAvailabilityResult(private val promise: Promise) : (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        promise.resolve(mapOf("available" to available))
    }
}
