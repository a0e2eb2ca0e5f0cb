/*
 * Resolves the promise with the installed and supported speech language lists plus the device's
 * default locale, as a BCP 47 language tag, under system.
 */
package com.norvolio.videotransformer

import expo.modules.kotlin.Promise
import java.util.Locale

class SpeechLanguagesResult(private val promise: Promise) : (List<String>, List<String>) -> Unit {
    override fun invoke(installed: List<String>, supported: List<String>) {
        promise.resolve(
            mapOf(
                "installed" to installed, "supported" to supported,
                "system" to Locale.getDefault().toLanguageTag(),
            )
        )
    }
}
