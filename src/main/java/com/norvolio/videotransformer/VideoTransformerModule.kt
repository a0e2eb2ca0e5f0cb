/*
 * Defines the module's JavaScript functions. Export, cancel, model install, background removal,
 * captions, speech languages and person matte are posted to the main looper, while zip, waveform,
 * analyzeScene and probe run inside the async function itself. Export and person matte share one
 * transformer slot: start stores the transformer, starts it and begins a self-reposting poll that
 * sends onProgress every 250 ms until the poll is removed or the slot is empty. cleanup clears the
 * slot and frees the bitmaps of the stored composition, and the export listener calls it before it
 * settles the promise.
 */
package com.norvolio.videotransformer

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import com.google.common.collect.ImmutableList
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File

/**
 * Expo module "VideoTransformer": export of the edited video, background removal, captions,
 * waveforms, scene analysis, zips and person mattes. Media3 and the Messenger handlers need the
 * main looper, so the jobs run as Runnables posted there.
 */
@UnstableApi
class VideoTransformerModule : Module() {
  /**
   * This is read from appContext on every access and is not cached.
   */
  val context: Context
    get() = appContext.reactContext

  private val mainHandler = Handler(Looper.getMainLooper())

  // The running export or person matte, and what its composition holds until cleanup().
  var transformer: Transformer? = null
  /**
   * Holds the export's composition so that cleanup can free its overlay and particle bitmaps.
   */
  private var built: BuiltComposition? = null
  /**
   * Set by startPersonMatte to the running matte's promise and output file.
   */
  var mattePromise: Promise? = null
  var matteFile: File? = null

  /**
   * One holder is reused by every poll.
   */
  private val progressHolder = ProgressHolder()
  private val progressPoll = object : Runnable {
    override fun run() {
      // Once the slot is empty the poll returns without reposting, so polling ends by itself.
      val t = transformer ?: return
      if (t.getProgress(progressHolder) == Transformer.PROGRESS_STATE_AVAILABLE) {
        // The holder reports whole percent, so 50 becomes 0.5.
        sendEvent("onProgress", mapOf("progress" to progressHolder.progress / 100.0))
      }
      mainHandler.postDelayed(this, PROGRESS_INTERVAL_MS)
    }
  }

  override fun definition() = ModuleDefinition {
    Name("VideoTransformer")
    Events("onProgress", "onModelProgress", "onCaptionsProgress")
    // Cancelling on destroy is posted to the main looper, like the jobs it stops.
    OnDestroy { mainHandler.post(ExportCancelCleanupRunnable(this@VideoTransformerModule)) }

    AsyncFunction("export") { spec: ExportSpecRecord, promise: Promise ->
      mainHandler.post(ExportRunnable(this@VideoTransformerModule, spec, promise))
    }
    AsyncFunction("cancelExport") { promise: Promise ->
      mainHandler.post(ExportCancelRunnable(this@VideoTransformerModule, this, promise))
    }
    AsyncFunction("ensureModel") { promise: Promise ->
      mainHandler.post(ModelInstallRunnable(this@VideoTransformerModule, promise))
    }
    AsyncFunction("removeBackground") { uri: String, outPath: String, mode: String?, promise: Promise ->
      mainHandler.post(RemoveBackgroundRunnable(this@VideoTransformerModule, uri, outPath, mode, promise))
    }
    AsyncFunction("captions") { uri: String, language: String, promise: Promise ->
      mainHandler.post(CaptionsRunnable(this@VideoTransformerModule, uri, language, promise))
    }
    AsyncFunction("speechLanguages") { promise: Promise ->
      mainHandler.post(SpeechLanguagesRunnable(this@VideoTransformerModule, promise))
    }
    AsyncFunction("segmentPerson") { uri: String, outPath: String, inUs: Double, outUs: Double,
                                     style: String?, color: String?, emoji: String?, promise: Promise ->
      mainHandler.post(PersonMatteRunnable(this@VideoTransformerModule, uri, outPath, inUs, outUs, style, color, emoji, promise))
    }
    AsyncFunction("zip") { sourceUri: String, destUri: String ->
      VideoTransformerModuleZipFunction()(arrayOf(sourceUri, destUri))
    }
    AsyncFunction("waveform") { uri: String, buckets: Int ->
      Waveform.peaks(context, uri, buckets).map { it.toDouble() }
    }
    AsyncFunction("analyzeScene") { uri: String, stepUs: Double, fromUs: Double, toUs: Double ->
      SceneAnalysis.analyze(context, uri, stepUs.toLong(), fromUs.toLong(), toUs.toLong()) {
        sendEvent("onProgress", mapOf("progress" to it))
      }.map { mapOf("tUs" to it.tUs, "diff" to it.diff, "cx" to it.cx, "cy" to it.cy) }
    }
    AsyncFunction("probe") { uri: String -> probe(uri) }
  }

  /** Duration, size, rotation and audio of a source, as the export records take them. */
  private fun probe(uri: String): Map<String, Any> {
    val mmr = MediaMetadataRetriever()
    try {
      if (uri.startsWith("content://")) mmr.setDataSource(context, Uri.parse(uri))
      else mmr.setDataSource(uri.removePrefix("file://"))
      // Missing or non-numeric metadata reads as 0. The duration comes in ms, so 2500 becomes
      // 2,500,000 µs.
      fun number(key: Int) = mmr.extractMetadata(key)?.toLongOrNull() ?: 0L
      return mapOf(
        "durationUs" to number(MediaMetadataRetriever.METADATA_KEY_DURATION) * 1000,
        "width" to number(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt(),
        "height" to number(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt(),
        "rotation" to number(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION).toInt(),
        "hasAudio" to (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) == "yes"),
      )
    } catch (e: Exception) {
      throw ProbeFailed(uri, e)
    } finally {
      // A failed release is ignored, so it cannot replace the returned map or the ProbeFailed.
      runCatching { mmr.release() }
    }
  }

  fun startExport(spec: ExportSpecRecord, promise: Promise) {
    val started = System.currentTimeMillis()
    val composition = CompositionFactory.build(context, spec)
    // Stored before the transformer starts so that either listener's cleanup frees this
    // composition's bitmaps.
    built = composition
    val outFile = File(spec.outputPath.removePrefix("file://"))
    outFile.parentFile?.mkdirs()
    val listener = object : Transformer.Listener {
      override fun onCompleted(composition: Composition, result: ExportResult) {
        stopProgressPolling()
        // Polling is already stopped, so 1.0 is sent explicitly as the last progress value.
        sendEvent("onProgress", mapOf("progress" to 1.0))
        cleanup()
        promise.resolve(mapOf(
          "uri" to "file://${outFile.absolutePath}",
          "durationUs" to result.durationMs * 1000,
          "width" to result.width,
          "height" to result.height,
          "ms" to (System.currentTimeMillis() - started),
        ))
      }

      override fun onError(composition: Composition, result: ExportResult, exception: ExportException) {
        stopProgressPolling()
        cleanup()
        // The partial output is removed before rejecting; a failed delete is ignored.
        runCatching { outFile.delete() }
        promise.reject(ExportFailed("${exception.message} (kod ${exception.errorCode})", exception))
      }
    }
    // Only the video bitrate is requested; everything else is left to the encoder factory's
    // defaults.
    val encoders = DefaultEncoderFactory.Builder(context)
      .setRequestedVideoEncoderSettings(VideoEncoderSettings.Builder().setBitrate(spec.bitrateBps).build())
      .build()
    start(Transformer.Builder(context).setEncoderFactory(encoders).addListener(listener).build()) {
      it.start(composition.composition, outFile.absolutePath)
    }
  }

  fun startPersonMatte(
    uri: String, outPath: String, inUs: Long, outUs: Long, effect: PersonMatteEffect.Style, promise: Promise,
  ) {
    val started = System.currentTimeMillis()
    // Display size: the source's size with its rotation applied; unknown when it can't be read.
    val meta = runCatching { probe(uri) }.getOrDefault(emptyMap())
    // A rotation of 90 or 270 swaps the stored size, so 1920x1080 at 90 gives 1080x1920. Without
    // metadata both values are 0.
    val turned = meta["rotation"] == 90 || meta["rotation"] == 270
    val displayW = meta[if (turned) "height" else "width"] as? Int ?: 0
    val displayH = meta[if (turned) "width" else "height"] as? Int ?: 0
    val stats = PersonMatteEffect.Stats()
    // A plain path with no scheme becomes a file URI.
    val source = if (uri.startsWith("content://") || uri.startsWith("file://")) Uri.parse(uri) else Uri.fromFile(File(uri))
    // The clip is set in ms by integer division, so 1,999,999 µs starts at 1999 ms. The effects
    // have no audio processors and one video effect.
    val item = EditedMediaItem.Builder(
      MediaItem.Builder()
        .setUri(source)
        .setClippingConfiguration(
          MediaItem.ClippingConfiguration.Builder()
            .setStartPositionMs(inUs / 1000)
            .setEndPositionMs(outUs / 1000)
            .build(),
        ).build(),
    ).setEffects(Effects(ImmutableList.of(), ImmutableList.of(PersonMatteEffect(stats, effect)))).build()
    val outFile = File(outPath.removePrefix("file://"))
    outFile.parentFile?.mkdirs()
    mattePromise = promise
    matteFile = outFile
    val listener = PersonMatteListener(this, stats, outFile, displayW, displayH, started, promise)
    start(Transformer.Builder(context).addListener(listener).build()) { it.start(item, outFile.absolutePath) }
  }

  private fun start(t: Transformer, begin: (Transformer) -> Unit) {
    // The slot is filled before starting so the first poll finds the transformer; the poll is
    // posted and does not run inline.
    transformer = t
    begin(t)
    mainHandler.post(progressPoll)
  }

  fun stopProgressPolling() = mainHandler.removeCallbacks(progressPoll)

  /** Ends the progress polling and drops the transformer and the composition's overlay bitmaps. */
  fun cleanup() {
    // Removing the poll here also covers callers that did not stop it themselves.
    stopProgressPolling()
    transformer = null
    // Overlay and particle bitmaps are freed together, and then the composition is dropped so a
    // second cleanup does nothing.
    built?.overlays?.forEach { it.releaseBitmaps() }
    built?.particles?.forEach { it.releaseBitmaps() }
    built = null
  }

  private companion object {
    const val PROGRESS_INTERVAL_MS = 250L
  }
}
