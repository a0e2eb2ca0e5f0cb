/*
 * Builds a per-frame transform for intro transitions. For timestamps in [0, durationUs), progress
 * u = t/durationUs is smoothstepped to e, and kind picks a scale, translation or rotation that
 * reaches identity as e reaches 1. One Matrix is reset and reused on every call, so each getMatrix
 * call overwrites the object returned by the previous call. Unknown kinds, and timestamps at or
 * past durationUs, return identity.
 */
package com.norvolio.videotransformer

import android.graphics.Matrix
import androidx.media3.effect.MatrixTransformation
import kotlin.math.PI
import kotlin.math.cos

/**
 * A matrix-transform transition applied over [0, durationUs); identity afterwards.
 */
class TransitionEffect(
    private val kind: String,
    private val durationUs: Long,
    private val aspect: Float = 1f,
) : MatrixTransformation {
  private val matrix = Matrix()

  override fun getMatrix(presentationTimeUs: Long): Matrix {
    matrix.reset()
    // A non-positive duration returns identity, which also keeps the division below from dividing
    // by zero.
    if (durationUs <= 0L || presentationTimeUs >= durationUs) return matrix
    // Negative timestamps clamp to 0. For example, t=250000 of 1000000 gives u=0.25 and e=0.15625,
    // so "zoom" scales by about 1.21.
    val u = presentationTimeUs.coerceAtLeast(0L).toFloat() / durationUs.toFloat()
    val e = ease(u)
    when (kind) {
      "zoom" -> { val s = ZOOM_START_SCALE - (ZOOM_START_SCALE - 1f) * e; matrix.postScale(s, s) }
      "zoomOut" -> { val s = ZOOM_OUT_START_SCALE + (1f - ZOOM_OUT_START_SCALE) * e; matrix.postScale(s, s) }
      "slide" -> matrix.postTranslate(-(1f - e) * 2f, 0f)
      "slideRight" -> matrix.postTranslate((1f - e) * 2f, 0f)
      "slideUp" -> matrix.postTranslate(0f, -(1f - e) * 2f)
      "slideDown" -> matrix.postTranslate(0f, (1f - e) * 2f)
      "spin" -> { val s = SPIN_START_SCALE + (1f - SPIN_START_SCALE) * e
          // The rotation is bracketed by y scalings of 1/aspect and aspect, so it acts in a
          // rescaled space rather than in raw normalized coordinates.
          matrix.postScale(1f, 1f / aspect); matrix.postRotate(-SPIN_START_DEG * (1f - e))
          matrix.postScale(1f, aspect); matrix.postScale(s, s) }
      "bounce" -> { val s = 1f + BOUNCE_AMP * (1f - e) * cos(e * 3f * PI.toFloat()); matrix.postScale(s, s) }
      "slideZoom" -> { val s = ZOOM_START_SCALE - (ZOOM_START_SCALE - 1f) * e; matrix.postTranslate(-(1f - e) * 2f, 0f); matrix.postScale(s, s) }
      "whirl" -> { val s = WHIRL_START_SCALE + (1f - WHIRL_START_SCALE) * e
          // This uses the same aspect bracketing as spin, but with a full positive turn that
          // unwinds to 0.
          matrix.postScale(1f, 1f / aspect); matrix.postRotate(WHIRL_DEG * (1f - e))
          matrix.postScale(1f, aspect); matrix.postScale(s, s) }
      "fadeZoom" -> { val s = FADE_ZOOM_START - (FADE_ZOOM_START - 1f) * e; matrix.postScale(s, s) }
      "drop" -> matrix.postTranslate(0f, (1f - e) * (1f - e) * 2f)
      // Other kinds (e.g. "fade"): identity transform.
    }
    return matrix
  }

  /** Smoothstep of [x] clamped to [0, 1]. */
  private fun ease(x: Float): Float { val u = x.coerceIn(0f, 1f); return u * u * (3f - 2f * u) }

  companion object {
    /**
     * Scales above 1 enlarge and scales below 1 shrink; each kind interpolates from its start
     * value to 1.
     */
    const val ZOOM_START_SCALE = 1.25f   // "zoom" / "slideZoom" intro scale (closes back to 1)
    const val ZOOM_OUT_START_SCALE = 0.6f // "zoomOut" intro scale
    const val FADE_ZOOM_START = 1.5f     // fadeZoom intro scale
    const val SPIN_START_DEG = 180f      // spin total rotation
    const val SPIN_START_SCALE = 0.5f    // spin intro scale
    const val BOUNCE_AMP = 0.35f         // bounce overshoot amplitude
    const val WHIRL_DEG = 360f           // whirl rotation
    const val WHIRL_START_SCALE = 0.2f   // whirl intro scale

    /** Transform-based transition kinds. */
    val GEOMETRIC = setOf("zoom", "zoomOut", "slide", "slideRight", "slideUp",
        "slideDown", "spin", "bounce", "slideZoom", "whirl", "fadeZoom", "drop")
    /** Fading transition kinds. */
    val FADING = setOf("fade", "fadeZoom")
  }
}
