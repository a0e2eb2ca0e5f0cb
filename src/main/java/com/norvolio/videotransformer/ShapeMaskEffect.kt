/*
 * Wraps a MaskRecord as a Media3 GlEffect drawn by ShapeMaskShaderProgram, and maps shape names to
 * the float code that program sends as uShape.
 */
package com.norvolio.videotransformer

import android.content.Context
import androidx.media3.effect.GlEffect
import androidx.media3.effect.GlShaderProgram

class ShapeMaskEffect(private val mask: MaskRecord, private val onBlack: Boolean = false) : GlEffect {
  override fun toGlShaderProgram(context: Context, useHdr: Boolean): GlShaderProgram =
      ShapeMaskShaderProgram(context, useHdr, mask, onBlack)

  companion object {
    // Any name not listed here maps to 0.
    fun shapeIndex(shape: String): Float = when (shape) {
      "rounded" -> 1f
      "ellipse" -> 2f
      "circle" -> 3f
      else -> 0f
    }
  }
}
