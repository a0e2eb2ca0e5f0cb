package com.norvolio.videotransformer

import android.content.Context
import androidx.media3.effect.GlEffect
import androidx.media3.effect.GlShaderProgram

/**
 * Segments the person in each frame and draws the [style] over the original frame by the mask,
 * through [PersonMatteShaderProgram], which counts into [stats].
 */
class PersonMatteEffect(private val stats: Stats, private val style: Style) : GlEffect {
  override fun toGlShaderProgram(context: Context, useHdr: Boolean): GlShaderProgram =
      PersonMatteShaderProgram(context, useHdr, stats, style)

  /** Frames segmented, and the sum of each frame's share of person pixels. */
  class Stats {
    var frames = 0
    var coverage = 0.0
  }

  /**
   * "person" keeps the person alone, "emoji" puts the person over the [emoji] pattern and any
   * other id over a [color] fill; [index] is the uStyle number the matte shader switches on.
   */
  class Style(val id: String, val color: String, val emoji: String) {
    val index: Int
      get() = when (id) {
        "person" -> 0
        "emoji" -> 1
        else -> 2
      }
  }
}
