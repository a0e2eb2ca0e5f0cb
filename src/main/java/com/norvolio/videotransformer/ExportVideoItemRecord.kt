/*
 * Holds one clip of the main export timeline as an Expo record, listed in
 * ExportSpecRecord.videoItems. Fields are set from the matching JavaScript keys, any key left out
 * keeps the default shown, and nullable fields stay null when not sent.
 */
package com.norvolio.videotransformer

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class ExportVideoItemRecord : Record {

  @Field
  var sourceUri: String = ""

  @Field
  var timelineStartUs: Long = 0L

  @Field
  var durationUs: Long = 0L

  @Field
  var inUs: Long = 0L

  @Field
  var outUs: Long = 0L

  @Field
  var isImage: Boolean = false

  @Field
  var speed: Double = 1.0

  @Field
  var volume: Double = 1.0

  @Field
  var opacity: Double = 1.0

  @Field
  var fill: String = "contain"

  @Field
  var keyframes: List<KeyframeRecord>? = null

  @Field
  var colorMatrix: List<Double>? = null

  @Field
  var fadeInUs: Long = 0L

  @Field
  var fadeOutUs: Long = 0L

  /**
   * Here mask is a MaskRecord, whereas ExportOverlayVideoRecord names that field shapeMask and
   * uses mask for a TransitionMaskRecord.
   */
  @Field
  var mask: MaskRecord? = null

  @Field
  var mirror: Boolean = false

  @Field
  var kenBurns: String? = null

  @Field
  var chromaKey: ChromaKeyRecord? = null

  @Field
  var transform: ClipTransformRecord? = null

  @Field
  var lut: ExportLutRecord? = null

  @Field
  var transition: TransitionRecord? = null

  /** 0 = dry, 1 = wet. */
  @Field
  var reverb: Double = 0.0

  /** Time-varying volume ramps; coexist with the static [volume]. */
  @Field
  var gainSegments: List<GainSegmentRecord> = emptyList()

  /** Mute flag for the clip's audio. */
  @Field
  var muted: Boolean = false
}
