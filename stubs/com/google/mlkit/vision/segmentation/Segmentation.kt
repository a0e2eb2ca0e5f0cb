// Stand-in for ML Kit's selfie segmentation (com.google.mlkit:segmentation-selfie is not served). It
// does no ML: a pixel's confidence of being foreground is its colour distance from the picture's
// border colour (see SegmentationMask.of), so masks follow the picture given.
package com.google.mlkit.vision.segmentation

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

object Segmentation {
  fun getClient(options: SelfieSegmenterOptions): Segmenter = Segmenter()
}

class Segmenter internal constructor() : Closeable {
  fun process(image: InputImage): Task<SegmentationMask> =
    runCatching { SegmentationMask.of(image.bitmapInternal!!) }
      .fold({ Tasks.forResult(it) }, { Tasks.forException(it as Exception) })

  override fun close() {}
}

/** Foreground confidences 0..1, one float a pixel, row by row. */
class SegmentationMask(val buffer: ByteBuffer, val width: Int, val height: Int) {
  companion object {
    /** A distance of [FULL] or more (on 0..255 RGB) is sure foreground. */
    private const val FULL = 96f

    fun of(bitmap: Bitmap): SegmentationMask {
      val w = bitmap.width
      val h = bitmap.height
      val px = IntArray(w * h)
      bitmap.getPixels(px, 0, w, 0, 0, w, h)
      val border = (0 until w).flatMap { listOf(px[it], px[(h - 1) * w + it]) } +
        (0 until h).flatMap { listOf(px[it * w], px[it * w + w - 1]) }
      val mean = IntArray(3) { c -> border.sumOf { (it shr (16 - 8 * c)) and 0xFF } / border.size }
      val buffer = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder())
      for (p in px) {
        val d = sqrt((0 until 3).sumOf { c -> (((p shr (16 - 8 * c)) and 0xFF) - mean[c]).let { it * it } }.toFloat())
        buffer.putFloat((d / FULL).coerceIn(0f, 1f))
      }
      buffer.rewind()
      return SegmentationMask(buffer, w, h)
    }
  }
}
