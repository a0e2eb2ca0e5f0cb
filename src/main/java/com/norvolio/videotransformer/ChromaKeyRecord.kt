/*
 * Expo record carrying chroma key settings; ChromaKeyShaderProgram reads its color, tolerance,
 * softness, spill and luma.
 */
package com.norvolio.videotransformer

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class ChromaKeyRecord : Record {
  @Field var luma: Double? = null
  @Field var enabled: Boolean = true
  @Field var color: String = "#00FF00"
  @Field var tolerance: Double = 0.18
  @Field var softness: Double = 0.12
  @Field var spill: Double = 0.5
}
