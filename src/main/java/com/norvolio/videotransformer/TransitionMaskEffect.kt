package com.norvolio.videotransformer

import android.content.Context
import androidx.media3.effect.GlEffect
import androidx.media3.effect.GlShaderProgram

/**
 * The mask-based transition effect (wipes, iris, dissolve), rendered by
 * [TransitionMaskShaderProgram].
 */
class TransitionMaskEffect(private val mask: TransitionMaskRecord, private val aspect: Float) : GlEffect {
  override fun toGlShaderProgram(context: Context, useHdr: Boolean): GlShaderProgram =
      TransitionMaskShaderProgram(context, useHdr, mask, aspect)

  companion object {
    const val MASK_EDGE = 0.08f
    const val DISSOLVE_NOISE_SIZE = 64f
    const val DISSOLVE_CELLS = 96f
    const val DISSOLVE_EDGE = 0.2f

    /** Mask-shader kind index, or -1 for an unknown kind. */
    fun kindIndex(kind: String): Float = when (kind) {
      "wipeLeft" -> 0f
      "wipeRight" -> 1f
      "wipeDown" -> 2f
      "wipeUp" -> 3f
      "iris" -> 4f
      "dissolve" -> 5f
      else -> -1f
    }
  }
}
