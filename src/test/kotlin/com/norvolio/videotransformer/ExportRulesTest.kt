package com.norvolio.videotransformer

import android.graphics.Color
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.util.Size
import androidx.media3.transformer.EditedMediaItemSequence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The rules that decide an export's result: layers, compositing, drawings and the audio processors. */
@RunWith(RobolectricTestRunner::class)
class ExportRulesTest {
  @get:Rule val tmp = TemporaryFolder()

  private fun layer(group: String, startUs: Long, durationUs: Long) = ExportOverlayVideoRecord().apply {
    sourceUri = tmp.newFile().path
    this.group = group
    timelineStartUs = startUs
    this.durationUs = durationUs
    outUs = durationUs
    sourceDurationUs = 600_000L
  }

  private fun spec(vararg layers: ExportOverlayVideoRecord) = ExportSpecRecord().apply {
    durationUs = 3_000_000L
    videoItems = listOf(ExportVideoItemRecord().apply { sourceUri = tmp.newFile().path; outUs = 3_000_000L })
    overlayVideos = layers.toList()
    layers.forEach { it.muted = true }
  }

  private fun build(spec: ExportSpecRecord) = CompositionFactory.build(RuntimeEnvironment.getApplication(), spec).composition

  /** Each item's source length in ms, as its clipping gives it. */
  private fun lengthsMs(sequence: EditedMediaItemSequence) =
    sequence.editedMediaItems.map { it.mediaItem.clippingConfiguration.let { c -> c.endPositionMs - c.startPositionMs } }

  @Test
  fun layersGetInputsInOrderOverlapsAreDroppedAndFillerReachesTheProjectLength() {
    val first = layer("layer", 1_000_000L, 1_000_000L)
    val second = layer("layer", 0L, 500_000L)
    val wipeA = layer("transition", 2_000_000L, 500_000L)
    val wipeB = layer("transition", 500_000L, 500_000L)
    val composition = build(spec(first, second, wipeA, wipeB))
    // Ordinary layers each in its own sequence, then the transition layers together, then the main video.
    assertEquals(4, composition.sequences.size)
    assertEquals(listOf(600L, 400L, 1000L, 600L, 400L), lengthsMs(composition.sequences[0]))
    assertEquals(listOf(500L, 600L, 600L, 600L, 600L, 100L), lengthsMs(composition.sequences[1]))
    assertEquals(listOf(500L, 500L, 600L, 400L, 500L, 500L), lengthsMs(composition.sequences[2]))
    val compositor = composition.videoCompositorSettings
    assertEquals(1f, compositor.getOverlaySettings(0, 1_500_000L).alphaScale)
    assertEquals(0f, compositor.getOverlaySettings(0, 500_000L).alphaScale)
    assertEquals(1f, compositor.getOverlaySettings(2, 600_000L).alphaScale)

    // Overlapping transition layers drop their whole sequence; an image layer is left out.
    val overlapping = build(spec(layer("transition", 0L, 1_000_000L), layer("transition", 500_000L, 1_000_000L),
      layer("layer", 0L, 1_000_000L).apply { isImage = true }))
    assertEquals(1, overlapping.sequences.size)
  }

  @Test
  fun layerCompositorSettingsPlaceTheLayerByItsPoseAndKeyframes() {
    val layer = ExportOverlayVideoRecord().apply {
      timelineStartUs = 1_000_000L; durationUs = 1_000_000L
      scale = 0.5; y = -0.1; rotationDeg = 30.0; opacity = 0.8; fadeInUs = 500_000L
      keyframes = listOf(KeyframeRecord().apply { x = 0.25; scale = 0.5 }, KeyframeRecord().apply { atUs = 1_000_000L; x = -0.25; scale = 1.0 })
    }
    val settings = LayerCompositorSettings(720, 1280, listOf(CompositionFactory.OverlayVideoRecordWithInput(0, listOf(layer))))
    assertEquals(Size(720, 1280), settings.getOutputSize(listOf(Size(100, 100))))
    // Halfway through the keyframes: x eased to 0, scale 0.75 of the presented 0.5, fade done.
    val mid = settings.getOverlaySettings(0, 1_500_000L)
    assertEquals(0f, mid.backgroundFrameAnchor.first, 1e-6f)
    assertEquals(0.2f, mid.backgroundFrameAnchor.second, 1e-6f)
    assertEquals(1.5f, mid.scale.first, 1e-6f)
    assertEquals(30f, mid.rotationDegrees)
    assertEquals(0.8f, mid.alphaScale, 1e-6f)
    assertEquals(0.4f, settings.getOverlaySettings(0, 1_250_000L).alphaScale, 1e-6f)
    assertEquals(0f, settings.getOverlaySettings(0, 2_000_000L).alphaScale)
    // The main video input is drawn full-frame.
    assertEquals(1f, settings.getOverlaySettings(1, 1_500_000L).alphaScale)
    assertEquals(1f, settings.getOverlaySettings(1, 1_500_000L).scale.first)
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  fun drawingOverlayDrawsTheStrokeScaledToTheOutputWhileVisible() {
    val stroke = ExportDrawingRecord().apply {
      points = listOf(0.1, 0.5, 0.9, 0.5); color = "#FF0000"; width = 20.0; startUs = 1_000L; endUs = 2_000L
    }
    val overlay = DrawingOverlay(stroke, 540, 300, 1080)
    assertEquals(1, overlay.getBitmap(0L).width)
    assertEquals(0f, overlay.getOverlaySettings(2_000L).alphaScale)
    val bitmap = overlay.getBitmap(1_000L)
    assertEquals(540, bitmap.width)
    // 20 canvas px at 1080 are 10 px at 540: rows 146..154 around the line at y 150.
    assertEquals(Color.RED, bitmap.getPixel(270, 150))
    assertEquals(Color.RED, bitmap.getPixel(270, 146))
    assertEquals(Color.TRANSPARENT, bitmap.getPixel(270, 158))
    assertEquals(Color.TRANSPARENT, bitmap.getPixel(20, 150))
  }

  @Test
  fun lightningDrawsWholeBoltsAndFireworkSparksKeepTheirPathThroughABurst() {
    // A 1080p video renders its overlay at 960x540. Each lit bolt reaches its 7th segment, which
    // ends at 7 segment heights of at least 0.09 of the height.
    val bolts = (0 until 240).map { t -> ParticleOverlay.particlesAt("lightning", 1.0, 5, t / 100.0, 960.0, 540.0).filter { it.shape == "box" } }
    assertTrue(bolts.any { it.isNotEmpty() })
    bolts.filter { it.isNotEmpty() }.forEach { assertTrue(it.maxOf { segment -> segment.y } > 6.5 * 0.09 * 540) }

    // Intensity 1/24 at 1920x1080 gives 7 sparks, one a burst, so spark 0 comes first whenever its
    // burst shows. Its own 2.2 s clock rolling over mid-burst must not move it.
    var checked = 0
    for (seed in 0 until 20) for (k in 1..2) {
      val rollover = k * 2.2 - ParticleOverlay.hash01(seed, 0, 0) * 2.2
      val burstPhase = (rollover + ParticleOverlay.hash01(seed, 1000, 0) * 2.2) % 2.2 / 2.2
      if (burstPhase !in 0.05..0.75) continue
      val (before, after) = listOf(rollover - 0.001, rollover + 0.001).map {
        ParticleOverlay.particlesAt("fireworks", 1.0 / 24, seed, it, 1920.0, 1080.0).first()
      }
      assertEquals(before.x, after.x, 1.0)
      assertEquals(before.y, after.y, 1.0)
      checked++
    }
    assertTrue(checked > 0)
  }

  private fun run(processor: AudioProcessor, samples: ShortArray, rate: Int): ShortArray {
    processor.configure(AudioProcessor.AudioFormat(rate, 1, C.ENCODING_PCM_16BIT))
    processor.flush()
    val input = ByteBuffer.allocateDirect(samples.size * 2).order(ByteOrder.nativeOrder())
    samples.forEach { input.putShort(it) }
    input.flip()
    processor.queueInput(input)
    val out = processor.output.asShortBuffer()
    return ShortArray(out.remaining()).also { out.get(it) }
  }

  @Test
  fun gainEnvelopeAppliesVolumeFadesAndSegmentsWithRamps() {
    // 1 kHz: one frame a millisecond; segments ramp over 150 frames outside their ends.
    val mute = GainEnvelopeAudioProcessor.GainSegment(200_000L, 300_000L, 0f)
    val envelope = GainEnvelopeAudioProcessor(0.5f, 100_000L, 100_000L, 1_000_000L, listOf(mute))
    val out = run(envelope, ShortArray(1000) { 10_000 }, 1000)
    assertEquals(2500, out[50].toInt())  // halfway through the fade-in
    assertEquals(833, out[175].toInt())  // a sixth of the way from the muted segment back to full
    assertEquals(0, out[250].toInt())
    assertEquals(5000, out[600].toInt())
    assertEquals(2500, out[950].toInt()) // halfway through the fade-out
    // Gains above 1 clamp instead of wrapping.
    assertEquals(Short.MAX_VALUE, run(GainEnvelopeAudioProcessor(4f, 0, 0, 0), shortArrayOf(20_000), 1000)[0])
  }

  @Test
  fun reverbKeepsHalfTheDryImpulseAddsADelayedTailAndForgetsItOnFlush() {
    val reverb = ReverbAudioProcessor(1f)
    val impulse = ShortArray(4410).also { it[0] = Short.MAX_VALUE }
    val out = run(reverb, impulse, 44_100)
    assertEquals(16383, out[0].toInt())
    // Nothing returns before the shortest comb delay, 1116 frames at 44.1 kHz.
    assertEquals(0, (1 until 1116).count { out[it].toInt() != 0 })
    assertNotEquals(0, (1116 until 4410).count { out[it].toInt() != 0 })
    assertEquals(0, run(reverb, ShortArray(4410), 44_100).count { it.toInt() != 0 })
    assertFalse(ReverbAudioProcessor(0.001f).apply { configure(AudioProcessor.AudioFormat(44_100, 1, C.ENCODING_PCM_16BIT)) }.isActive)
  }
}
