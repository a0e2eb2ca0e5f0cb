package com.norvolio.videotransformer

import android.graphics.Matrix
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.MatrixTransformation

/**
 * Per-clip layout transform. Applies x/y/scale/rotationDeg (static or a
 * keyframed pose), mirror and KenBurns in that order. The KenBurns motion
 * animates over the clip's duration. All transforms are pivoted on the NDC centre.
 */
@UnstableApi
class ClipTransformEffect(
  private val transform: ClipTransformRecord?,
  private val mirror: Boolean,
  private val kenBurns: String?,
  private val durationUs: Long,
  // content ratio (w/h) of the clip's frame; keeps the on-screen aspect
  // under rotation.
  private val aspect: Float,
  private val keyframes: List<KeyframeRecord>? = null,
) : MatrixTransformation {
  /**
   * One Matrix is reused and reset on every call, so callers must not hold the returned instance
   * across frames.
   */
  private val matrix = Matrix()

  override fun getMatrix(presentationTimeUs: Long): Matrix {
    matrix.reset()
    // Clip time over duration, clamped to 0..1. For example, 1.5 s into a 3 s clip gives 0.5. A
    // zero duration pins the value at 0.
    val progress = if (durationUs > 0L) {
      (presentationTimeUs.coerceAtLeast(0L).toFloat() / durationUs).coerceIn(0f, 1f)
    } else {
      0f
    }
    val kb = kenBurnsAt(kenBurns, progress)
    // Ak ma klip keyframy, Keyframes vyhodnoti pose v case snimky a ta sa
    // aplikuje rovnako ako staticka transformacia. Bez keyframov ostava
    // staticka transformacia.
    val tr: ClipTransformRecord? = if (keyframes != null && keyframes.isNotEmpty()) {
      // Missing static fields fall back to an identity pose, which keyframes then override.
      val base = Pose(
        x = transform?.x ?: 0.0,
        y = transform?.y ?: 0.0,
        scale = transform?.scale ?: 1.0,
        rotationDeg = transform?.rotationDeg ?: 0.0,
        opacity = 1.0,
      )
      val pose = Keyframes.poseAt(keyframes, base, presentationTimeUs)
      // The pose's opacity is dropped. Only position, scale and rotation reach the matrix.
      ClipTransformRecord().apply {
        x = pose.x
        y = pose.y
        scale = pose.scale
        rotationDeg = pose.rotationDeg
      }
    } else {
      transform
    }
    if (tr != null) {
      // Aspect-preserving rotation: the translation comes first, in NDC units,
      // then rotation is sandwiched between scale(1, 1/A) and scale(1, A) so it
      // keeps the on-screen aspect. With aspect = 1 this is a plain rotation.
      matrix.postTranslate((tr.x * 2.0).toFloat(), (-tr.y * 2.0).toFloat())
      if (tr.rotationDeg != 0.0) {
        matrix.postScale(1f, 1f / aspect)
        matrix.postRotate(-tr.rotationDeg.toFloat())
        matrix.postScale(1f, aspect)
      }
      // Mirror folds into the x scale. Since this is post-applied, it also scales and mirrors the
      // earlier translation.
      matrix.postScale(tr.scale.toFloat() * (if (mirror) -1f else 1f), tr.scale.toFloat())
    } else if (mirror) {
      matrix.postScale(-1f, 1f)
    }
    if (kb.scale != 1f || kb.tx != 0f || kb.ty != 0f) {
      // Applied last, so the pan offset is multiplied by kb.scale. For example, panLeft at p=0
      // gives 0.16 NDC, then x1.2.
      matrix.postTranslate(kb.tx * 2f, -kb.ty * 2f)
      matrix.postScale(kb.scale, kb.scale)
    }
    return matrix
  }

  data class KB(val scale: Float, val tx: Float, val ty: Float)

  companion object {
    const val KEN_BURNS_ZOOM = 1.25f
    const val KEN_BURNS_PAN = 0.08f
    const val KEN_BURNS_PAN_SCALE = 1.2f

    /**
     * Example: zoomIn at p=0.5 gives scale 1.125. Pans sweep tx or ty from +0.08 to -0.08, or the
     * reverse. Unknown kinds give identity.
     */
    fun kenBurnsAt(kind: String?, p: Float): KB = when (kind) {
      "zoomIn" -> KB(1f + (KEN_BURNS_ZOOM - 1f) * p, 0f, 0f)
      "zoomOut" -> KB(KEN_BURNS_ZOOM - (KEN_BURNS_ZOOM - 1f) * p, 0f, 0f)
      "panLeft" -> KB(KEN_BURNS_PAN_SCALE, KEN_BURNS_PAN - 2f * KEN_BURNS_PAN * p, 0f)
      "panRight" -> KB(KEN_BURNS_PAN_SCALE, -KEN_BURNS_PAN + 2f * KEN_BURNS_PAN * p, 0f)
      "panUp" -> KB(KEN_BURNS_PAN_SCALE, 0f, KEN_BURNS_PAN - 2f * KEN_BURNS_PAN * p)
      "panDown" -> KB(KEN_BURNS_PAN_SCALE, 0f, -KEN_BURNS_PAN + 2f * KEN_BURNS_PAN * p)
      else -> KB(1f, 0f, 0f)
    }

    /**
     * Null or "none" Ken Burns counts as no motion, and so does an empty keyframe list.
     */
    fun needed(item: ExportVideoItemRecord): Boolean {
      val kb = item.kenBurns
      return item.transform != null ||
        item.mirror ||
        (kb != null && kb != "none") ||
        (item.keyframes?.isNotEmpty() == true)
    }
  }
}
