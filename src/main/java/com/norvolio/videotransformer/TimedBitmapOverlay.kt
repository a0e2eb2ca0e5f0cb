package com.norvolio.videotransformer

import android.graphics.Bitmap
import androidx.media3.common.OverlaySettings
import androidx.media3.effect.BitmapOverlay
import androidx.media3.effect.StaticOverlaySettings

/**
 * A [BitmapOverlay] that is only visible in [startUs, endUs) and can fade in/out and pop in.
 *
 * If [keyframes] are given, the pose follows them. Otherwise, if [motion] is given,
 * x/y, scale and rotation ease (smoothstep) from the base values toward the motion
 * values across [0, durationUs]. Otherwise it's static but still fades.
 */
class TimedBitmapOverlay(
    private val bitmap: Bitmap,
    private val startUs: Long,
    private val endUs: Long,
    // Center position in normalized [0,1], origin at the top-left, +y down.
    centerX: Double,
    centerY: Double,
    rotationDeg: Double,
    private val fadeInUs: Long,
    private val scale: Float = 1f,
    private val fadeOutUs: Long = 0L,
    private val popInUs: Long = 0L,
    private val motion: OverlayMotionRecord? = null,
    private val opacity: Float = 1f,
    private val keyframes: List<KeyframeRecord>? = null,
) : BitmapOverlay() {
  // Base (starting) transform; animated toward [motion] over [0, durationUs] (clip-relative).
  private val baseX = centerX
  private val baseY = centerY
  private val baseRot = rotationDeg
  // Normalized y-down [0,1] -> Media3 NDC background anchor.
  private val sx = (centerX * 2 - 1).toFloat()
  /**
   * y is flipped because NDC has +y up: centerY 0.25 gives sy 0.5, and centerX 0.25 gives sx -0.5.
   */
  private val sy = (1 - 2 * centerY).toFloat()
  private val sr = rotationDeg.toFloat()
  /**
   * This 1x1 placeholder is drawn outside [startUs, endUs); alphaAt also returns 0 there.
   */
  private val emptyBitmap: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

  private fun visibleAt(presentationTimeUs: Long): Boolean =
      // Visible in [startUs, endUs).
      presentationTimeUs in startUs until endUs

  override fun getBitmap(presentationTimeUs: Long): Bitmap =
      if (visibleAt(presentationTimeUs)) bitmap else emptyBitmap

  override fun getOverlaySettings(presentationTimeUs: Long): OverlaySettings {
    val t = presentationTimeUs
    val alpha = alphaAt(t)
    val pop = popScaleAt(t)
    // x/y/rotation animate from the base toward the motion values. With keyframes,
    // evaluate the timeline at the clip-relative time; else interpolate on the
    // smoothstep of the motion window; otherwise stay static.
    var px = sx
    var py = sy
    var pr = sr
    // Base scale animates between [scale] and the motion override via the
    // same smoothstep interpolation used for x/y/rotation. Defaults to [scale]
    // when motion or keyframes haven't overridden it.
    var animatedScale = scale
    // Keyframe-driven opacity is multiplied with the fade envelope below.
    var kfOpacity = 1f
    // Keyframes take precedence over motion. Outside the visible window, neither applies and the
    // base pose is kept.
    if (!keyframes.isNullOrEmpty() && visibleAt(t)) {
      val clipTime = t - startUs
      // clipTime is relative to startUs; the base pose starts at opacity 1.0.
      val pose = Keyframes.poseAt(keyframes, Pose(baseX, baseY, scale.toDouble(), baseRot, 1.0), clipTime)
      px = (pose.x * 2 - 1).toFloat()
      py = (1 - 2 * pose.y).toFloat()
      pr = pose.rotationDeg.toFloat()
      animatedScale = pose.scale.toFloat()
      kfOpacity = pose.opacity.toFloat().coerceIn(0f, 1f)
    } else if (motion != null && motion.durationUs > 0L && visibleAt(t)) {
      // Progress clamps at 1, so the overlay holds the motion target after durationUs. Example:
      // durationUs 1000000 at 250000 in gives u 0.25 and e 0.15625.
      val u = ((t - startUs).toFloat() / motion.durationUs.toFloat()).coerceIn(0f, 1f)
      val e = u * u * (3f - 2f * u)
      val tx = (motion.x * 2 - 1).toFloat()
      val ty = (1 - 2 * motion.y).toFloat()
      val tr = motion.rotationDeg.toFloat()
      val tScale = motion.scale.toFloat()
      px = sx + (tx - sx) * e
      py = sy + (ty - sy) * e
      pr = sr + (tr - sr) * e
      animatedScale = scale + (tScale - scale) * e
    }
    return StaticOverlaySettings.Builder()
        // Overlay anchored at its center, placed at (px, py) on the background frame.
        .setOverlayFrameAnchor(0f, 0f)
        .setBackgroundFrameAnchor(px, py)
        .setRotationDegrees(pr)
        .setScale(animatedScale * pop, animatedScale * pop)
        // Fold in the keyframe opacity channel — defaults to 1.0 when no
        // keyframes animate opacity for this overlay.
        .setAlphaScale(alpha * kfOpacity)
        .build()
  }

  private fun alphaAt(t: Long): Float {
    if (!visibleAt(t)) return 0f
    // Start from the authored opacity (default 1) and multiply by the
    // fade envelope. coerceIn keeps each factor within [0, 1].
    var a = opacity.coerceIn(0f, 1f)
    // Fade in at the clip start and out at the clip end.
    if (fadeInUs > 0L && t < startUs + fadeInUs)
      // Linear ramp: with fadeInUs 500000, a time 250000 into the clip gives a factor of 0.5.
      a *= ((t - startUs).toFloat() / fadeInUs.toFloat()).coerceIn(0f, 1f)
    if (fadeOutUs > 0L && t > endUs - fadeOutUs)
      // This factor reaches 0 at endUs. In short clips both fades can apply at once.
      a *= ((endUs - t).toFloat() / fadeOutUs.toFloat()).coerceIn(0f, 1f)
    return a
  }

  private fun popScaleAt(t: Long): Float {
    if (popInUs <= 0L || !visibleAt(t)) return 1f
    val u = ((t - startUs).toFloat() / popInUs.toFloat()).coerceIn(0f, 1f)
    // easeOutCubic from 0.3 to 1.0.
    val e = 1f - (1f - u).let { it * it * it }
    // u 0 gives 0.3 and u 1 gives 1.0; at u 0.5, e is 0.875, so the scale is 0.9125.
    return 0.3f + 0.7f * e
  }

  /** Releases the placeholder transparent bitmap and the overlay bitmap. */
  fun releaseBitmaps() {
    // The isRecycled checks make repeated calls harmless; a recycled bitmap cannot be drawn again.
    if (!emptyBitmap.isRecycled) emptyBitmap.recycle()
    if (!bitmap.isRecycled) bitmap.recycle()
  }
}
