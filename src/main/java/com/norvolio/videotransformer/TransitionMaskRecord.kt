package com.norvolio.videotransformer

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** Mask-based transition settings (wipes / iris / dissolve). */
class TransitionMaskRecord : Record {
  /**
   * These defaults remain when the incoming record omits a field.
   */
  @Field var kind: String = "wipeLeft"
  @Field var durationUs: Long = 0L
  /** Path of a noise PNG on disk. */
  @Field var noisePngPath: String? = null
}
