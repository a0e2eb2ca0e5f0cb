package com.norvolio.videotransformer

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.GlEffect
import androidx.media3.effect.GlShaderProgram

/**
 * Applies a 4x5 (row-major) color matrix to a frame, equivalent to Android's
 * ColorMatrix/ColorFilter model but expressed directly in shader terms.
 */
@UnstableApi
class ColorMatrixEffect(
  private val rowMajor4x5: FloatArray,
  private val fadeInUs: Long = 0L,
) : GlEffect {
  init {
    // A wrong length fails at construction rather than later, when the shader program indexes the
    // array.
    require(rowMajor4x5.size == 20) { "Farebna matica musi mat 20 cisel (4 riadky po 5)." }
  }

  override fun toGlShaderProgram(context: Context, useHdr: Boolean): GlShaderProgram =
    ColorMatrixShaderProgram(context, useHdr, rowMajor4x5, fadeInUs)

  companion object {
    // Passes colors through unchanged. The fifth column of each row is the offset.
    val IDENTITY = floatArrayOf(
      1f, 0f, 0f, 0f, 0f,
      0f, 1f, 0f, 0f, 0f,
      0f, 0f, 1f, 0f, 0f,
      0f, 0f, 0f, 1f, 0f,
    )
  }
}
