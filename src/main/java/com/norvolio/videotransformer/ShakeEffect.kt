/*
 * Media3 matrix transformation that shakes the frame. For each presentation time it adds up the
 * offset and rotation of every "shake" record active at that time. shakeAt turns a record's seed,
 * intensity and local time into values from seeded smooth noise with a quadratic fade-out.
 * getMatrix then translates in normalized device coordinates and rotates with aspect correction.
 */
package com.norvolio.videotransformer

import android.graphics.Matrix
import androidx.media3.effect.MatrixTransformation
import kotlin.math.floor

/**
 * Efekt "Trasenie": hladký šum × kvadratická doznievka, použitý ako
 * posun a rotácia textúry (rotácia s korekciou pomeru strán).
 */
class ShakeEffect(
    private val effects: List<ExportEffectRecord>,
    private val aspect: Float,
) : MatrixTransformation {

    /**
     * A single Matrix is reset and reused on every call, so the returned instance is overwritten
     * by the next call.
     */
    private val matrix = Matrix()

    override fun getMatrix(presentationTimeUs: Long): Matrix {
        matrix.reset()
        var ox = 0.0
        var oy = 0.0
        var rot = 0.0
        for (e in effects) {
            if (e.effectId != "shake") continue
            // Time is made local to the effect's start; shakeAt returns zeros outside the effect,
            // so only active records contribute.
            val s = shakeAt(
                e.seed,
                e.intensity,
                presentationTimeUs - e.startUs,
                e.endUs - e.startUs,
            )
            ox += s[0]
            oy += s[1]
            rot += s[2]
        }
        // With no shake, the reset matrix stays identity.
        if (ox == 0.0 && oy == 0.0 && rot == 0.0) return matrix
        // posun v NDC (rozsah 2), os y je opačná
        matrix.postTranslate((2.0 * ox).toFloat(), (-2.0 * oy).toFloat())
        if (rot != 0.0) {
            // Scaling y by 1/aspect, rotating, then scaling back makes the rotation act on a
            // square, undistorted frame rather than a stretched one.
            matrix.postScale(1f, 1f / aspect)
            matrix.postRotate(-rot.toFloat())
            matrix.postScale(1f, aspect)
        }
        return matrix
    }

    companion object {
        /**
         * SHAKE_HZ sets 24 noise lattice points per second. SHAKE_AMP is 3.5% of the frame at
         * intensity 1, with y at 70% of that, and SHAKE_ROT_DEG allows up to 1.5 degrees of
         * rotation.
         */
        const val SHAKE_HZ = 24.0
        const val SHAKE_AMP = 0.035
        const val SHAKE_ROT_DEG = 1.5

        /**
         * Lets a caller skip adding this effect when no record needs it.
         */
        fun needed(effects: List<ExportEffectRecord>): Boolean =
            effects.any { it.effectId == "shake" }

        // -> [ox, oy, rotStupne]
        fun shakeAt(seed: Int, intensity: Double, localUs: Long, durationUs: Long): DoubleArray {
            // Active only on the half-open range [0, duration).
            if (durationUs <= 0 || localUs < 0 || localUs >= durationUs) return doubleArrayOf(0.0, 0.0, 0.0)
            // k falls from 1 to 0. For example, halfway through k = 0.5, so amp = 0.25 ×
            // intensity.
            val k = 1 - localUs.toDouble() / durationUs
            val amp = k * k * intensity          // doznieva
            if (amp <= 0) return doubleArrayOf(0.0, 0.0, 0.0)
            // For example, localUs = 500_000 gives t = 12 lattice units.
            val t = localUs / 1e6 * SHAKE_HZ
            return doubleArrayOf(
                SHAKE_AMP * amp * noise(seed, t, 0),
                SHAKE_AMP * 0.7 * amp * noise(seed, t, 1),
                SHAKE_ROT_DEG * amp * noise(seed, t, 2),
            )
        }

        // hladko interpolovaný lattice šum v [-1,1]
        private fun noise(seed: Int, t: Double, ch: Int): Double {
            // Blends the hashes at the two integers around t; ch picks a separate sequence for
            // each axis and for rotation.
            val i = floor(t).toInt()
            val s = smooth(t - i)
            val a = 2 * ParticleOverlay.hash01(seed, i, ch) - 1
            val b = 2 * ParticleOverlay.hash01(seed, i + 1, ch) - 1
            return a + (b - a) * s
        }

        /**
         * Smoothstep 3x² − 2x³ has zero slope at 0 and 1, so the noise has no kinks at lattice
         * points; x = 0.5 gives 0.5.
         */
        private fun smooth(x: Double): Double = x * x * (3 - 2 * x)
    }
}
