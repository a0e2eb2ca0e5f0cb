// Stand-in for Media3's effect module (androidx.media3:media3-effect is not served): the effect
// types the project builds, holding what they are given. It is no renderer: nothing here draws or
// runs GL. The transformer stand-in asks overlays and matrices for each frame, as the real
// pipeline does.
package androidx.media3.effect

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Pair
import androidx.media3.common.Effect
import androidx.media3.common.OverlaySettings
import androidx.media3.common.util.Size
import com.google.common.collect.ImmutableList

private const val NO_GL = "the Media3 stand-in runs no GL"

interface GlShaderProgram {
  fun release()
}

interface GlEffect : Effect {
  fun toGlShaderProgram(context: Context, useHdr: Boolean): GlShaderProgram
}

abstract class BaseGlShaderProgram(useHdr: Boolean, texturePoolCapacity: Int) : GlShaderProgram {
  abstract fun configure(inputWidth: Int, inputHeight: Int): Size

  abstract fun drawFrame(inputTexId: Int, presentationTimeUs: Long)

  override fun release() {}
}

/** A frame transformation given as a Matrix for each presentation time. */
interface MatrixTransformation : GlEffect {
  fun getMatrix(presentationTimeUs: Long): Matrix

  override fun toGlShaderProgram(context: Context, useHdr: Boolean): GlShaderProgram =
    throw UnsupportedOperationException(NO_GL)
}

/** An effect whose program the stand-in never builds: it only carries its settings. */
abstract class SettingsEffect : GlEffect {
  override fun toGlShaderProgram(context: Context, useHdr: Boolean): GlShaderProgram =
    throw UnsupportedOperationException(NO_GL)
}

/** Resizes frames to width x height. */
class Presentation private constructor(val width: Int, val height: Int, val layout: Int) : SettingsEffect() {
  companion object {
    const val LAYOUT_SCALE_TO_FIT = 0

    fun createForWidthAndHeight(width: Int, height: Int, layout: Int) = Presentation(width, height, layout)
  }
}

/** Plays frames at [speed]; the duration shrinks by the same factor. */
class SpeedChangeEffect(val speed: Float) : SettingsEffect() {
  override fun getDurationAfterEffectApplied(durationUs: Long): Long = (durationUs / speed.toDouble()).toLong()
}

/** Drops frames down to [targetFrameRate]. */
class FrameDropEffect private constructor(val targetFrameRate: Float) : SettingsEffect() {
  companion object {
    fun createDefaultFrameDropEffect(targetFrameRate: Float) = FrameDropEffect(targetFrameRate)
  }
}

abstract class TextureOverlay {
  open fun getOverlaySettings(presentationTimeUs: Long): OverlaySettings = StaticOverlaySettings.Builder().build()
}

abstract class BitmapOverlay : TextureOverlay() {
  abstract fun getBitmap(presentationTimeUs: Long): Bitmap
}

/** Draws [overlays] over each frame. */
class OverlayEffect(val overlays: ImmutableList<TextureOverlay>) : SettingsEffect()

class StaticOverlaySettings private constructor(
  private val alphaScale: Float,
  private val backgroundFrameAnchor: Pair<Float, Float>,
  private val overlayFrameAnchor: Pair<Float, Float>,
  private val scale: Pair<Float, Float>,
  private val rotationDegrees: Float,
) : OverlaySettings {
  override fun getAlphaScale() = alphaScale
  override fun getBackgroundFrameAnchor() = backgroundFrameAnchor
  override fun getOverlayFrameAnchor() = overlayFrameAnchor
  override fun getScale() = scale
  override fun getRotationDegrees() = rotationDegrees

  class Builder {
    private var alphaScale = OverlaySettings.DEFAULT_ALPHA_SCALE
    private var backgroundFrameAnchor = OverlaySettings.DEFAULT_BACKGROUND_FRAME_ANCHOR
    private var overlayFrameAnchor = OverlaySettings.DEFAULT_OVERLAY_FRAME_ANCHOR
    private var scale = OverlaySettings.DEFAULT_SCALE
    private var rotationDegrees = OverlaySettings.DEFAULT_ROTATION_DEGREES

    fun setAlphaScale(alphaScale: Float) = apply { this.alphaScale = alphaScale }
    fun setBackgroundFrameAnchor(x: Float, y: Float) = apply { backgroundFrameAnchor = Pair(x, y) }
    fun setOverlayFrameAnchor(x: Float, y: Float) = apply { overlayFrameAnchor = Pair(x, y) }
    fun setScale(x: Float, y: Float) = apply { scale = Pair(x, y) }
    fun setRotationDegrees(rotationDegrees: Float) = apply { this.rotationDegrees = rotationDegrees }
    fun build() = StaticOverlaySettings(alphaScale, backgroundFrameAnchor, overlayFrameAnchor, scale, rotationDegrees)
  }
}
