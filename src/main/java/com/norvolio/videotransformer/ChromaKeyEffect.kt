package com.norvolio.videotransformer

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.GlEffect
import androidx.media3.effect.GlShaderProgram

/**
 * Removes a key color (green/blue screen) from the clip, turning it
 * transparent.
 */
@UnstableApi
class ChromaKeyEffect(
  private val key: ChromaKeyRecord,
  // Hodnota uniformu uOnBlack v shaderi (false = 0, true = 1).
  private val onBlack: Boolean = false,
) : GlEffect {
  override fun toGlShaderProgram(context: Context, useHdr: Boolean): GlShaderProgram =
    ChromaKeyShaderProgram(context, useHdr, key, onBlack)

  companion object {
    /** "#RRGGBB" -> float[3] v rozsahu 0-1 pre uniform `uKey`. */
    fun rgb01(hex: String): FloatArray {
      // Reads only the first six hex digits after "#". Text that does not parse falls back to
      // 0x00FF00 (green), so a bad color never throws here.
      val v = hex.removePrefix("#").take(6).toIntOrNull(16) ?: 0x00FF00
      // Example: "#FF8000" gives [1.0, 0.502, 0.0].
      return floatArrayOf(((v shr 16) and 0xFF) / 255f, ((v shr 8) and 0xFF) / 255f, (v and 0xFF) / 255f)
    }
  }
}
