package com.norvolio.videotransformer

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Keys the caller omits keep these defaults, giving a 1080x1920 portrait canvas at 30 fps.
 */
class ExportSpecRecord : Record {
  @Field
  var outputPath: String = ""

  @Field
  var width: Int = 1080

  @Field
  var height: Int = 1920

  @Field
  var fps: Int = 30

  /**
   * Held as Int, so one bitrate value can be at most Int.MAX_VALUE, about 2.1 Gbps.
   */
  @Field
  var bitrateBps: Int = 8_000_000

  @Field
  var backgroundColor: String = "#000000"

  @Field
  var audioOnly: Boolean = false

  @Field
  var videoItems: List<ExportVideoItemRecord> = emptyList()

  @Field
  var audioItems: List<ExportAudioItemRecord> = emptyList()

  @Field
  var overlays: List<ExportOverlayRecord> = emptyList()

  @Field
  var effects: List<ExportEffectRecord> = emptyList()

  @Field
  var drawings: List<ExportDrawingRecord> = emptyList()

  /** The canvas width (px) the editor authored its text/drawing sizes against. */
  @Field
  var canvasWidthPx: Int = 1080

  /** Overlay videos composited on top of the main timeline. */
  @Field
  var overlayVideos: List<ExportOverlayVideoRecord> = emptyList()

  /** Path of a black image used as a base image. */
  @Field
  var blackImagePath: String = ""

  // Total export duration supplied by the caller.
  @Field
  var durationUs: Long = 0L

  /** Frame-rate the timeline was authored against. 0 = unspecified. */
  @Field
  var targetFps: Int = 0
}
