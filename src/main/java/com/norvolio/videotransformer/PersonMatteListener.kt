/*
 * Transformer listener that settles the promise of a person-matte export once the export finishes.
 * On success it resolves with the output file URI, duration, size, frame count, mean coverage and
 * elapsed milliseconds. On failure it rejects with the exception's message, error code and cause
 * chain, then deletes the partial output. Both paths stop progress polling, call cleanup and clear
 * the module's mattePromise and matteFile before settling the promise.
 */
package com.norvolio.videotransformer

import android.util.Log
import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import expo.modules.kotlin.Promise
import java.io.File

// ── segmentPerson (on-device Person Matte) ─────────────────────────────
internal class PersonMatteListener(
  private val module: VideoTransformerModule,
  private val stats: PersonMatteEffect.Stats,
  private val outFile: File,
  private val displayW: Int,
  private val displayH: Int,
  private val started: Long,
  private val promise: Promise,
) : Transformer.Listener {
  override fun onCompleted(composition: Composition, result: ExportResult) {
    module.stopProgressPolling()
    // Polling has already stopped, so a final 1.0 is sent explicitly.
    module.sendEvent("onProgress", mapOf("progress" to 1.0))
    val frames = stats.frames
    // Display dimensions win when positive, otherwise the exported size is used. Coverage is a
    // per-frame sum, so 45.0 over 90 frames gives a mean of 0.5, and zero frames yields 0.0
    // instead of dividing.
    val response = mapOf(
      "uri" to "file://${outFile.absolutePath}",
      "durationUs" to result.durationMs * 1000,
      "width" to (if (displayW > 0) displayW else result.width),
      "height" to (if (displayH > 0) displayH else result.height),
      "frames" to frames,
      "coverage" to if (frames > 0) stats.coverage / frames else 0.0,
      "ms" to (System.currentTimeMillis() - started),
    )
    module.cleanup()
    module.mattePromise = null
    module.matteFile = null
    promise.resolve(response)
  }

  override fun onError(composition: Composition, result: ExportResult, exception: ExportException) {
    module.stopProgressPolling()
    module.cleanup()
    module.mattePromise = null
    module.matteFile = null
    // drop(1) skips the exception itself, whose message already leads the text. An IOException
    // caused by an IllegalStateException renders as "IOException: a <- IllegalStateException: b",
    // and the string is empty when there is no cause.
    val chain = generateSequence<Throwable>(exception) { it.cause }
      .drop(1)
      .map { "${it.javaClass.simpleName}: ${it.message ?: ""}" }
      .joinToString(" <- ")
    Log.e("VideoTransformer", "segmentPerson zlyhal: ${exception.message} (kod ${exception.errorCode}) <- $chain", exception)
    // A failed delete is swallowed so the promise is still rejected.
    runCatching { outFile.delete() }
    promise.reject(ExportFailed("${exception.message} (kod ${exception.errorCode})" + (if (chain.isNotEmpty()) " <- $chain" else ""), exception))
  }
}
