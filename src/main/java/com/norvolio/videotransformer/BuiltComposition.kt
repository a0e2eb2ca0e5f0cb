package com.norvolio.videotransformer

import androidx.media3.transformer.Composition

/**
 * Vysledok buildera: Composition spolu s casovanymi bitmapovymi overlaymi
 * a particle overlaymi.
 */
internal data class BuiltComposition(
  val composition: Composition,
  val overlays: List<TimedBitmapOverlay>,
  val particles: List<ParticleOverlay> = emptyList(),
)
