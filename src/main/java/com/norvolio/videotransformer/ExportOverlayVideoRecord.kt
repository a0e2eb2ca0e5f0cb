/*
 * Holds one overlay clip of an export as an Expo record. Each @Field property is filled from the
 * same-named key of the object passed in from JavaScript, and a key left out keeps the initializer
 * shown, so scale defaults to 0.4 and group to "layer".
 */
package com.norvolio.videotransformer

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class ExportOverlayVideoRecord : Record {

  @Field
  var sourceUri: String = ""

  @Field
  var group: String = "layer"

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
  var muted: Boolean = false

  @Field
  var keyframes: List<KeyframeRecord>? = null

  @Field
  var colorMatrix: List<Double>? = null

  /**
   * The shape mask goes here, while mask below carries a TransitionMaskRecord instead.
   */
  @Field
  var shapeMask: MaskRecord? = null

  @Field
  var chromaKey: ChromaKeyRecord? = null

  @Field
  var lut: ExportLutRecord? = null

  @Field
  var x: Double = 0.0

  @Field
  var y: Double = 0.0

  @Field
  var scale: Double = 0.4

  @Field
  var rotationDeg: Double = 0.0

  @Field
  var opacity: Double = 1.0

  @Field
  var sourceWidth: Int = 0

  @Field
  var sourceHeight: Int = 0

  @Field
  var sourceDurationUs: Long = 0L

  @Field
  var fullFrame: Boolean = false

  @Field
  var fadeInUs: Long = 0L

  /** Transition mask for the layer. Null = no mask. */
  @Field
  var mask: TransitionMaskRecord? = null
}
