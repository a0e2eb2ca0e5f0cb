package com.norvolio.videotransformer

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.GlEffect
import androidx.media3.effect.GlShaderProgram

/**
 * Maps the frame's colours through a LUT image (512x512, 8x8 tiles of 64 levels), blended with
 * the original by the record's strength.
 */
@UnstableApi
class LutEffect(private val lut: ExportLutRecord) : GlEffect {
  override fun toGlShaderProgram(context: Context, useHdr: Boolean): GlShaderProgram =
    LutShaderProgram(context, useHdr, lut)
}
