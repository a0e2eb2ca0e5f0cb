package com.norvolio.videotransformer

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer

/**
 * Gain + fade envelope for audio clips: volume, fade-in, fade-out and stepped
 * gain segments.
 *
 * Supported encodings: PCM_16BIT and PCM_FLOAT, interleaved. Output is always the
 * input format (this processor never changes rate or channels).
 */
class GainEnvelopeAudioProcessor(
    private val volume: Float,
    private val fadeInUs: Long,
    private val fadeOutUs: Long,
    private val durationUs: Long,
    // gain steps in clip-local microseconds
    private val segments: List<GainSegment> = emptyList(),
) : BaseAudioProcessor() {

    /** One automation step: clip-local [startUs,endUs] holds `gain` (linear). */
    class GainSegment(val startUs: Long, val endUs: Long, val gain: Float)

    private var sampleRate = 0
    private var channels = 0
    private var encoding = 0

    // frames emitted since the last flush — position source for fades and ramps
    private var framesDone = 0L

    // 150 ms ramp on each side of a segment boundary
    private val rampUs = 150_000L

    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT && inputAudioFormat.encoding != C.ENCODING_PCM_FLOAT) {
            throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }
        sampleRate = inputAudioFormat.sampleRate
        channels = inputAudioFormat.channelCount
        encoding = inputAudioFormat.encoding
        return inputAudioFormat
    }

    // a 1.0-gain no-fade clip must not spin the processor — isActive() gates that
    override fun isActive(): Boolean =
        sampleRate > 0 && (volume != 1f || fadeInUs > 0 || fadeOutUs > 0 || segments.isNotEmpty())

    override fun queueInput(inputBuffer: ByteBuffer) {
        val bytesPerSample = if (encoding == C.ENCODING_PCM_FLOAT) 4 else 2
        val inBytes = inputBuffer.remaining()
        val frameSize = bytesPerSample * channels
        val frames = inBytes / frameSize
        val out = replaceOutputBuffer(frames * frameSize)

        // Microseconds convert to frames with truncation: at 48 kHz a 500 ms fade is 24,000
        // frames.
        val fadeInFrames = fadeInUs * sampleRate / 1_000_000L
        val fadeOutFrames = fadeOutUs * sampleRate / 1_000_000L
        val durFrames = durationUs * sampleRate / 1_000_000L
        // 150 ms is 7,200 frames at 48 kHz. The floor of 1 keeps the ramp division defined at very
        // low rates.
        val rampFrames = (rampUs * sampleRate / 1_000_000L).coerceAtLeast(1L)
        val segs = segments.map {
            Triple(
                it.startUs * sampleRate / 1_000_000L,
                it.endUs * sampleRate / 1_000_000L,
                it.gain,
            )
        }

        for (f in 0 until frames) {
            val frame = framesDone + f
            var g = volume
            if (fadeInFrames > 0 && frame < fadeInFrames) g *= frame.toFloat() / fadeInFrames
            if (fadeOutFrames > 0 && durFrames > 0) {
                val remaining = durFrames - frame
                // Clamping remaining makes frames past durationUs silent instead of turning the
                // gain negative.
                if (remaining < fadeOutFrames) g *= remaining.coerceAtLeast(0L).toFloat() / fadeOutFrames
            }
            // step automation: hard step with a short ramp at each boundary
            for ((s, e, v) in segs) {
                // The ramp lies outside the segment: the factor is v across [s,e] and eases back
                // to 1 over rampFrames beyond each end. Overlapping segments multiply.
                if (frame in (s - rampFrames)..(e + rampFrames)) {
                    val w = when {
                        frame < s -> (s - frame).toFloat() / rampFrames
                        frame > e -> (frame - e).toFloat() / rampFrames
                        else -> 0f
                    }.coerceIn(0f, 1f)
                    // inside the segment the full gain applies
                    g *= v + (1f - v) * w
                }
            }
            var i = 0
            while (i < channels) {
                if (encoding == C.ENCODING_PCM_FLOAT) {
                    val v = inputBuffer.getFloat() * g
                    out.putFloat(v)
                } else {
                    // The clamp stops gains above 1 from wrapping 16-bit samples; float samples
                    // are left unclamped.
                    val v = (inputBuffer.getShort() * g).toInt()
                        .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                    out.putShort(v.toShort())
                }
                i++
            }
        }
        // Positions count from the last flush, so fades and segments are measured from the first
        // frame after it.
        framesDone += frames
        out.flip()
    }

    override fun onFlush() {
        framesDone = 0
    }

    override fun onReset() {
        framesDone = 0
        sampleRate = 0
    }
}
