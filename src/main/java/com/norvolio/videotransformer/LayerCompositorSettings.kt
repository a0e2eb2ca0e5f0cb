package com.norvolio.videotransformer

import androidx.media3.common.OverlaySettings
import androidx.media3.common.VideoCompositorSettings
import androidx.media3.common.util.Size
import androidx.media3.effect.StaticOverlaySettings

/**
 * Places the layer inputs over the main video, which any other input id is, drawn full-frame.
 * A layer input shows the layer on the timeline at that time, posed by its x/y offset (frame
 * widths and heights from the centre, +y down), rotation, opacity and keyframes at the layer's
 * local time, its scale relative to the size its Presentation already gave it, and faded in over
 * fadeInUs; with no layer on the timeline the input is hidden.
 */
class LayerCompositorSettings(
    private val width: Int,
    private val height: Int,
    private val inputs: List<CompositionFactory.OverlayVideoRecordWithInput>,
) : VideoCompositorSettings {

  override fun getOutputSize(inputSizes: List<Size>): Size = Size(width, height)

  override fun getOverlaySettings(inputId: Int, presentationTimeUs: Long): OverlaySettings {
    val input = inputs.firstOrNull { it.inputId == inputId } ?: return StaticOverlaySettings.Builder().build()
    val layer = input.layers.firstOrNull {
      presentationTimeUs in it.timelineStartUs until it.timelineStartUs + it.durationUs
    } ?: return StaticOverlaySettings.Builder().setAlphaScale(0f).build()
    val localUs = presentationTimeUs - layer.timelineStartUs
    val base = Pose(layer.x, layer.y, layer.scale, layer.rotationDeg, layer.opacity)
    val pose = Keyframes.poseAt(layer.keyframes, base, localUs)
    val fade = if (layer.fadeInUs > 0L) (localUs.toFloat() / layer.fadeInUs).coerceIn(0f, 1f) else 1f
    // A full-frame layer was presented at the output size, any other at its own scale.
    val scale = (pose.scale / if (layer.fullFrame) 1.0 else layer.scale).toFloat()
    return StaticOverlaySettings.Builder()
        .setBackgroundFrameAnchor((pose.x * 2).toFloat(), (-pose.y * 2).toFloat())
        .setRotationDegrees(pose.rotationDeg.toFloat())
        .setScale(scale, scale)
        .setAlphaScale(pose.opacity.toFloat().coerceIn(0f, 1f) * fade)
        .build()
  }
}
