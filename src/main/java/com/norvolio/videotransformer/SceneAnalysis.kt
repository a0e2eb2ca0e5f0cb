/*
 * Samples a video at fixed time steps and returns, for each decoded frame, its time, how much it
 * changed from the previous decoded frame and where its detail is concentrated. analyze opens a
 * MediaMetadataRetriever, asks for frames already scaled toward W×H, converts each to an
 * interleaved RGB array with toRgb, then scores it with frameDiff and focusOfFrame. The only state
 * carried between steps is the previous frame's array. The retriever is always released, including
 * when decoding throws.
 */
package com.norvolio.videotransformer

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import kotlin.math.abs

/**
 * Analýza záberu videa: pri kroku stepUs vráti vzorky s rozdielom
 * oproti predošlej snímke a ťažiskom "zaujímavosti" snímky.
 */
object SceneAnalysis {

    /**
     * diff is in 0..1 (0 means identical frames); cx and cy are in 0..1 of the frame's width and
     * height.
     */
    class Sample(val tUs: Long, val diff: Double, val cx: Double, val cy: Double)

    /**
     * toRgb always outputs W×H×3 values, whatever size of bitmap the retriever returns.
     */
    const val W = 64
    const val H = 36

    /**
     * Prejdi video po krokoch stepUs od fromUs do toUs (toUs<=0 = koniec).
     * onProgress dostane 0..1 podľa postupu v rámci okna.
     */
    fun analyze(
        context: Context,
        uri: String,
        stepUs: Long,
        fromUs: Long,
        toUs: Long,
        onProgress: ((Double) -> Unit)? = null,
    ): List<Sample> {
        val mmr = MediaMetadataRetriever()
        try {
            if (uri.startsWith("content://")) mmr.setDataSource(context, Uri.parse(uri))
            else mmr.setDataSource(uri.removePrefix("file://"))
            // The duration metadata is in milliseconds. If it is missing or not a number, end
            // becomes 0, the loop never runs and the list is empty.
            val durUs = (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) * 1000L
            // For example, toUs = 5_000_000 on a 3 s video gives end = 3_000_000.
            val end = if (toUs > 0) minOf(toUs, durUs) else durUs
            val samples = ArrayList<Sample>()
            var prev: IntArray? = null
            var us = maxOf(0L, fromUs)
            // Kept at least 1 so the progress division never divides by zero when the range is
            // empty.
            val window = maxOf(1L, end - us)
            while (us < end) {
                // OPTION_CLOSEST decodes the exact frame rather than the nearest sync frame. A
                // null result skips the sample but keeps prev, so the next diff compares against
                // the last decoded frame.
                val bm = mmr.getScaledFrameAtTime(us, MediaMetadataRetriever.OPTION_CLOSEST, W, H)
                if (bm != null) {
                    val rgb = toRgb(bm)
                    bm.recycle()
                    // The first decoded frame has nothing to compare with, so its diff is 0.
                    val diff = if (prev == null) 0.0 else frameDiff(prev, rgb)
                    val (fx, fy) = focusOfFrame(rgb, W, H)
                    samples.add(Sample(us, diff, fx, fy))
                    prev = rgb
                }
                us += stepUs
                // Progress advances even for skipped frames. For example, with from 0, end 10 s
                // and step 1 s, the first report is 0.1; an overshooting last step is clamped to
                // 1.
                onProgress?.invoke(((us - fromUs).toDouble() / window).coerceIn(0.0, 1.0))
            }
            return samples
        } finally {
            // Errors from release are swallowed so they cannot replace the returned list or an
            // exception already in flight.
            try { mmr.release() } catch (_: Exception) {}
        }
    }

    /**
     * Nearest-neighbour resampling to W×H, so a 128-wide bitmap reads every second column (sx =
     * 2x). Alpha is dropped, and the output is row-major R, G, B triples.
     */
    private fun toRgb(bmp: Bitmap): IntArray {
        val w = bmp.width
        val h = bmp.height
        val px = IntArray(w * h)
        bmp.getPixels(px, 0, w, 0, 0, w, h)
        val out = IntArray(W * H * 3)
        for (y in 0 until H) {
            val sy = minOf(h - 1, y * h / H)
            for (x in 0 until W) {
                val sx = minOf(w - 1, x * w / W)
                val c = px[sy * w + sx]
                val i = (y * W + x) * 3
                out[i] = (c shr 16) and 0xFF
                out[i + 1] = (c shr 8) and 0xFF
                out[i + 2] = c and 0xFF
            }
        }
        return out
    }

    /**
     * Mean absolute difference per channel value, scaled to 0..1: black against white gives 1.
     * Only the overlapping length is compared, and empty input gives 0.
     */
    fun frameDiff(a: IntArray, b: IntArray): Double {
        val n = minOf(a.size, b.size)
        if (n == 0) return 0.0
        var sum = 0L
        for (i in 0 until n) sum += abs(a[i] - b[i]).toLong()
        return sum.toDouble() / n / 255.0
    }

    /** Ťažisko "zaujímavosti" miniatúry (gradient s centrálnym oknom) -> (fx,fy). */
    fun focusOfFrame(rgb: IntArray, w: Int, h: Int): Pair<Double, Double> {
        // Luma uses the Rec. 601 weights.
        val gray = FloatArray(w * h)
        for (i in gray.indices) {
            val b = i * 3
            gray[i] = (rgb[b] * 0.299 + rgb[b + 1] * 0.587 + rgb[b + 2] * 0.114).toFloat()
        }
        var tw = 0.0
        var txs = 0.0
        var tys = 0.0
        // Border pixels are skipped because the gradient reads their neighbours; with w or h below
        // 3 nothing is summed and the result falls back to the centre.
        for (y in 1 until h - 1) {
            for (x in 1 until w - 1) {
                val i = y * w + x
                val n = abs(gray[i + 1] - gray[i - 1]) + abs(gray[i + w] - gray[i - w])
                val fx = (x + 0.5) / w
                val fy = (y + 0.5) / h
                // The weight falls linearly from 1 at the centre to 0.5 at the edge; for example,
                // fx = 0.25 gives 0.75.
                val centralX = 0.5 + 0.5 * (1 - abs(fx - 0.5) * 2)
                val centralY = 0.5 + 0.5 * (1 - abs(fy - 0.5) * 2)
                val wgt = n * centralX * centralY
                tw += wgt
                txs += wgt * fx
                tys += wgt * fy
            }
        }
        // A flat frame has almost no gradient weight and returns the centre (0.5, 0.5).
        return if (tw > 1e-6) Pair(txs / tw, tys / tw) else Pair(0.5, 0.5)
    }
}
