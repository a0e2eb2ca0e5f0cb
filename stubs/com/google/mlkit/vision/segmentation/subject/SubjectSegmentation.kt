// Stand-in for ML Kit's subject segmentation (play-services-mlkit-subject-segmentation is not
// served). It does no ML: the foreground is the picture with each pixel's alpha set by the same
// colour-distance confidence as the selfie stand-in (SegmentationMask.of). The segmenter is the
// OptionalModuleApi that ModuleInstall is asked about, as the real one is.
package com.google.mlkit.vision.segmentation.subject

import android.graphics.Bitmap
import com.google.android.gms.common.Feature
import com.google.android.gms.common.api.OptionalModuleApi
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.SegmentationMask
import java.io.Closeable

object SubjectSegmentation {
  fun getClient(options: SubjectSegmenterOptions): SubjectSegmenter = SubjectSegmenter(options)
}

class SubjectSegmenterOptions private constructor(val foregroundBitmap: Boolean) {
  class Builder {
    private var foregroundBitmap = false

    fun enableForegroundBitmap() = apply { foregroundBitmap = true }
    fun build() = SubjectSegmenterOptions(foregroundBitmap)
  }
}

class SubjectSegmentationResult(val foregroundBitmap: Bitmap?)

class SubjectSegmenter internal constructor(private val options: SubjectSegmenterOptions) : OptionalModuleApi, Closeable {
  override fun getOptionalFeatures(): Array<Feature> = arrayOf(Feature("subject_segment", 1L))

  fun process(image: InputImage): Task<SubjectSegmentationResult> = try {
    Tasks.forResult(SubjectSegmentationResult(if (options.foregroundBitmap) cut(image.bitmapInternal!!) else null))
  } catch (e: Exception) {
    Tasks.forException(e)
  }

  private fun cut(source: Bitmap): Bitmap {
    val mask = SegmentationMask.of(source)
    val px = IntArray(mask.width * mask.height)
    source.getPixels(px, 0, mask.width, 0, 0, mask.width, mask.height)
    for (i in px.indices) px[i] = ((mask.buffer.getFloat() * 255).toInt() shl 24) or (px[i] and 0x00FFFFFF)
    return Bitmap.createBitmap(px, mask.width, mask.height, Bitmap.Config.ARGB_8888)
  }

  override fun close() {}
}
