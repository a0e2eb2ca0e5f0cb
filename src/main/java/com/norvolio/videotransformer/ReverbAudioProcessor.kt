/*
 * Adds a Schroeder reverb to 16-bit or float PCM in a Media3 audio chain without changing the
 * format. onConfigure records the format and builds one ReverbChannel per channel. queueInput
 * walks interleaved frames and sends each sample through its channel's state: four damped comb
 * filters in parallel, averaged, then two allpass filters in series, then a dry/wet mix. Delay
 * lengths are defined at 44.1 kHz and scaled to the actual rate, and onFlush clears all delay
 * state.
 */
package com.norvolio.videotransformer

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Schroeder reverb (4×comb + 2×allpass).
 * The tail is cut off at input EOF.
 */
class ReverbAudioProcessor(private val amount: Float) : BaseAudioProcessor() {
    /**
     * One filter state per channel, rebuilt on every configure so the delay lines start empty.
     */
    private var chans = emptyArray<ReverbChannel>()
    private var sampleRate = 0
    private var channels = 0
    private var encoding = 0

    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        // Only 16-bit integer and float PCM are accepted; any other encoding is rejected here.
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT &&
            inputAudioFormat.encoding != C.ENCODING_PCM_FLOAT
        ) {
            throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }
        sampleRate = inputAudioFormat.sampleRate
        channels = inputAudioFormat.channelCount
        encoding = inputAudioFormat.encoding
        chans = Array(channels) { ReverbChannel(sampleRate) }
        return inputAudioFormat // output format equals input
    }

    /**
     * The processor stays inactive before configure or when amount is 0.001 or less, so the base
     * class bypasses it.
     */
    override fun isActive() = sampleRate > 0 && amount > 0.001f

    override fun queueInput(inputBuffer: ByteBuffer) {
        // For stereo 16-bit audio, one frame is 4 bytes, so 1000 remaining bytes give 250 frames.
        val frameBytes = (if (encoding == C.ENCODING_PCM_FLOAT) 4 else 2) * channels
        val frames = inputBuffer.remaining() / frameBytes
        val out = replaceOutputBuffer(frames * frameBytes)
        val amt = amount.toDouble().coerceIn(0.0, 1.0)

        for (i in 0 until frames) {
            for (ch in 0 until channels) {
                if (encoding == C.ENCODING_PCM_FLOAT) {
                    val x = inputBuffer.float.toDouble()
                    out.putFloat(chans[ch].process(x, amt).coerceIn(-1.0, 1.0).toFloat())
                } else {
                    // Dividing by 32768 maps shorts into [-1, 1); the output is clamped first and
                    // then scaled by 32767, so 1.0 becomes 32767 without overflow.
                    val x = inputBuffer.short / 32768.0
                    val y = chans[ch].process(x, amt).coerceIn(-1.0, 1.0)
                    out.putShort((y * 32767.0).roundToInt().toShort())
                }
            }
        }
        // Flips the buffer so the chain can read what was written.
        out.flip()
    }

    /**
     * Clears the tails so audio after a flush carries no echo of earlier input.
     */
    override fun onFlush() {
        chans.forEach { it.reset() }
    }

    class ReverbChannel(sampleRate: Int) {
        /**
         * At 48 kHz the 1116-sample delay becomes round(1214.69) = 1215; max(1, …) keeps each
         * buffer non-empty at very low rates.
         */
        private val combBuf = COMB_DELAYS.map {
            DoubleArray(max(1, (it * sampleRate / 44100.0).roundToInt()))
        }
        private val combIdx = IntArray(COMB_DELAYS.size)
        private val combLow = DoubleArray(COMB_DELAYS.size)
        private val apBuf = ALLPASS_DELAYS.map {
            DoubleArray(max(1, (it * sampleRate / 44100.0).roundToInt()))
        }
        private val apIdx = IntArray(ALLPASS_DELAYS.size)

        fun reset() {
            combBuf.forEach { it.fill(0.0) }
            apBuf.forEach { it.fill(0.0) }
            combIdx.fill(0)
            apIdx.fill(0)
            combLow.fill(0.0)
        }

        fun process(x: Double, amount: Double): Double {
            var wet = 0.0
            for (i in combBuf.indices) {
                val buf = combBuf[i]
                val y = buf[combIdx[i]]
                // One-pole low-pass inside the feedback loop, where DAMP 0.2 keeps 80% of the new
                // sample, darkening each repeat before it is fed back at 0.78.
                combLow[i] = y * (1 - DAMP) + combLow[i] * DAMP
                buf[combIdx[i]] = x + combLow[i] * FEEDBACK
                combIdx[i] = (combIdx[i] + 1) % buf.size
                wet += y
            }
            // Averages the four combs before the allpass stage.
            var w = wet * 0.25
            for (i in apBuf.indices) {
                val buf = apBuf[i]
                val b = buf[apIdx[i]]
                // Allpass step: the output is delayed minus g times input, and the stored value is
                // input plus g times delayed.
                val y = b - w * ALLPASS_G
                buf[apIdx[i]] = w + b * ALLPASS_G
                w = y
                apIdx[i] = (apIdx[i] + 1) % buf.size
            }
            val m = amount.coerceIn(0.0, 1.0)
            // At m=1 the output is 0.5·x + 0.35·wet; at m=0 it returns x unchanged.
            return x * (1 - m * 0.5) + w * m * WET_GAIN
        }

        companion object {
            const val ALLPASS_G = 0.5
            const val DAMP = 0.2
            const val FEEDBACK = 0.78
            const val WET_GAIN = 0.35
            /**
             * Delay lengths in samples at 44.1 kHz.
             */
            val COMB_DELAYS = intArrayOf(1116, 1188, 1277, 1356)
            val ALLPASS_DELAYS = intArrayOf(556, 441)
        }
    }
}
