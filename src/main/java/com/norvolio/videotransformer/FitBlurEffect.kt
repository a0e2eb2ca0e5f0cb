package com.norvolio.videotransformer

import android.content.Context
import androidx.media3.effect.GlEffect
import androidx.media3.effect.GlShaderProgram

/**
 * Fit-blur GL effect for a canvas of the given size.
 */
class FitBlurEffect(
  private val canvasWidth: Int,
  private val canvasHeight: Int
) : GlEffect {
  /**
   * Each call builds a fresh shader program, fixed to the canvas size given at construction.
   */
  override fun toGlShaderProgram(context: Context, useHdr: Boolean): GlShaderProgram =
    FitBlurShaderProgram(useHdr, canvasWidth, canvasHeight)

  companion object {
    const val RADIUS = 12
    const val DOWNSCALE = 8

    // Gaussian sigma of a blur pass.
    const val PASS_SIGMA = 4.8f
  }
}
