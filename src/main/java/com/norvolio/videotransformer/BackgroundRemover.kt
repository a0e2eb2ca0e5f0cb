/*
 * Turns an image file path or content URI into a cut-out PNG with a transparent background. decode
 * loads a bitmap of bounded size and applies its orientation. remove either goes straight to the
 * on-device selfie segmenter or calls SegmentationClient's subject path, falling back to selfie
 * when that path reports an error; removeSubjectHere runs subject segmentation in this process
 * instead. Each successful path ends in finish, which trims transparent margins through
 * cropToContent, writes the PNG and reports a Result. ensureModel checks whether the subject
 * segmentation module is present and installs it through Play services if needed, reporting
 * progress along the way.
 */
package com.norvolio.videotransformer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import com.google.android.gms.common.moduleinstall.InstallStatusListener
import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate.InstallState.STATE_CANCELED
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate.InstallState.STATE_COMPLETED
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate.InstallState.STATE_DOWNLOADING
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate.InstallState.STATE_FAILED
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate.InstallState.STATE_INSTALLING
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.Segmentation
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentation
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenterOptions
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import kotlin.math.max
import kotlin.math.min

object BackgroundRemover {

  /**
   * Longest side, in pixels, of the bitmap decode returns: decoding first subsamples to within
   * twice this size, then scales down exactly.
   */
  private const val MAX_SIDE = 1600


  fun decode(context: Context, uri: String): Bitmap {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    openStream(context, uri).use { BitmapFactory.decodeStream(it, null, bounds) }
    // Picks a power-of-two sample size so the decoded longer side is at most 3200. An 8000 px side
    // goes 8000 → 4000 → 2000, so the sample is 4. If the bounds pass could not read the image,
    // the sizes are negative and the sample stays 1.
    var sample = 1
    val longer = max(bounds.outWidth, bounds.outHeight)
    val target = MAX_SIDE * 2
    while (longer / sample > target) sample *= 2

    val opts = BitmapFactory.Options().apply {
      inSampleSize = sample
      inPreferredConfig = Bitmap.Config.ARGB_8888
    }
    // A second stream is opened because the bounds pass consumed the first; a null decode result
    // becomes an exception here.
    var bmp = openStream(context, uri).use { BitmapFactory.decodeStream(it, null, opts) }
      ?: throw IllegalArgumentException("Obrazok sa neda precitat: $uri")

    // Orientation is read from a third stream. Any failure while reading EXIF leaves the bitmap
    // unrotated, and every value except the three plain rotations maps to 0.
    val rotation = try {
      openStream(context, uri).use { s ->
        val orientation =
          ExifInterface(s).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        when (orientation) {
          ExifInterface.ORIENTATION_ROTATE_90 -> 90f
          ExifInterface.ORIENTATION_ROTATE_180 -> 180f
          ExifInterface.ORIENTATION_ROTATE_270 -> 270f
          else -> 0f
        }
      }
    } catch (e: Exception) {
      0f
    }
    val maxSide = max(bmp.width, bmp.height)
    // Continuing the example, a 2000 px side gives a scale of 0.8, so the result is 1600 px. Scale
    // and rotation share one matrix, so at most one extra bitmap is created.
    val scale = if (maxSide > MAX_SIDE) MAX_SIDE.toFloat() / maxSide else 1f
    if (rotation != 0f || scale != 1f) {
      val matrix = Matrix().apply {
        postScale(scale, scale)
        postRotate(rotation)
      }
      bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, true)
    }
    return bmp
  }

  private fun openStream(context: Context, uri: String): InputStream = when {
    uri.startsWith("content://") ->
      context.contentResolver.openInputStream(Uri.parse(uri))
        ?: throw IllegalArgumentException("Nedostupne: $uri")
    else -> FileInputStream(File(uri.removePrefix("file://")))
  }



  /**
   * Calls onDone(true) when the module is already present or finishes installing, onDone(false)
   * when the install fails or is cancelled, and onError when either Play services task fails. In
   * between, onProgress receives a 0..1 fraction and a state label.
   */
  fun ensureModel(
    context: Context,
    onProgress: (progress: Float, state: String) -> Unit,
    onDone: (available: Boolean) -> Unit,
    onError: (Exception) -> Unit
  ) {
    val installClient = ModuleInstall.getClient(context)
    // This client never processes images. It only names the API for the availability check and the
    // install request, and it is closed on each finishing path.
    val probe = SubjectSegmentation.getClient(SubjectSegmenterOptions.Builder().build())

    installClient.areModulesAvailable(probe)
      .addOnSuccessListener { result ->
        if (result.areModulesAvailable()) {
          probe.close()
          onDone(true)
          return@addOnSuccessListener
        }

        onProgress(0f, "starting")

        // Declared as lateinit first so the lambda can refer to itself when it unregisters on a
        // terminal state.
        lateinit var listener: InstallStatusListener
        listener = InstallStatusListener { update ->
          val info = update.progressInfo
          // Fraction of bytes downloaded, for example 30 of 120 MB gives 0.25. It is 0 when the
          // total is unknown.
          val progress =
            if (info != null && info.totalBytesToDownload > 0)
              info.bytesDownloaded.toFloat() / info.totalBytesToDownload
            else 0f
          when (update.installState) {
            STATE_DOWNLOADING -> onProgress(progress, "downloading")
            STATE_INSTALLING -> onProgress(1f, "installing")
            STATE_COMPLETED -> {
              onProgress(1f, "completed")
              installClient.unregisterListener(listener)
              probe.close()
              onDone(true)
            }
            STATE_FAILED, STATE_CANCELED -> {
              installClient.unregisterListener(listener)
              probe.close()
              onDone(false)
            }
            else -> onProgress(progress, "pending")
          }
        }

        val request = ModuleInstallRequest.newBuilder()
          .addApi(probe).setListener(listener).build()

        installClient.installModules(request)
          .addOnSuccessListener { installResult ->
            if (installResult.areModulesAlreadyInstalled()) {
              probe.close()
              onDone(true)
            }
          }
          .addOnFailureListener { exception ->
            probe.close()
            onError(exception)
          }
      }
      .addOnFailureListener { exception ->
        probe.close()
        onError(exception)
      }
  }


  /**
   * Outcome of a removal: the absolute PNG path, the final size, and whether the margins were
   * cropped. fallback is "crash" or "unavailable" only when the selfie fallback produced the
   * result, and null otherwise.
   */
  class Result(
    val path: String,
    val width: Int,
    val height: Int,
    val cropped: Boolean,
    val fallback: String? = null
  )


  fun remove(
    context: Context,
    uri: String,
    outPath: String,
    mode: String,
    onDone: (Result) -> Unit,
    onError: (Exception) -> Unit
  ) {
    /**
     * Selfie mode skips subject segmentation entirely.
     */
    if (mode == "selfie") {
      val source = try {
        decode(context, uri)
      } catch (e: Exception) {
        onError(e)
        return
      }
      removeSelfie(source, outPath, onDone, onError)
      return
    }
    /**
     * The trailing lambda is SegmentationClient's error callback; it logs whether the subject
     * attempt crashed and then runs the selfie fallback.
     */
    SegmentationClient.removeSubject(
      context, uri, outPath, onDone = onDone
    ) { primaryError ->
      val crashed = primaryError is SegmentationClient.ProcessCrashed
      Log.w(
        "VideoTransformer",
        "subject segmentation ${if (crashed) "SPADLA" else "nedostupna"}, skusam selfie: ${primaryError.message}"
      )
      val source = try {
        decode(context, uri)
      } catch (e: Exception) {
        onError(e)
        return@removeSubject
      }
      // If the fallback also fails, the caller receives the original subject error rather than the
      // selfie error.
      removeSelfie(source, outPath, { r ->
        onDone(Result(r.path, r.width, r.height, r.cropped,
          if (crashed) "crash" else "unavailable"))
      }, { onError(primaryError) })
    }
  }

  /**
   * Runs subject segmentation on the decoded bitmap with no selfie fallback. The foreground bitmap
   * option must be enabled here, because result.foregroundBitmap is read below and a null value
   * becomes an error.
   */
  fun removeSubjectHere(
    context: Context,
    uri: String,
    outPath: String,
    onDone: (Result) -> Unit,
    onError: (Exception) -> Unit
  ) {
    val source = try {
      decode(context, uri)
    } catch (e: Exception) {
      onError(e)
      return
    }
    val options = SubjectSegmenterOptions.Builder()
      .enableForegroundBitmap()
      .build()
    val segmenter = SubjectSegmentation.getClient(options)
    segmenter.process(InputImage.fromBitmap(source, 0))
      .addOnSuccessListener { result ->
        try {
          val cut = result.foregroundBitmap
            ?: throw IllegalStateException("Segmentacia nevratila obraz")
          finish(cut, outPath, onDone)
        } catch (e: Exception) {
          onError(e)
        } finally {
          // The segmenter is closed on both success and failure, after finish has written the
          // file.
          segmenter.close()
        }
      }
      .addOnFailureListener {
        segmenter.close()
        onError(it)
      }
  }


  private fun removeSelfie(
    source: Bitmap,
    outPath: String,
    onDone: (Result) -> Unit,
    onError: (Exception) -> Unit
  ) {
    val segmenter = Segmentation.getClient(
      SelfieSegmenterOptions.Builder()
        .setDetectorMode(SelfieSegmenterOptions.SINGLE_IMAGE_MODE)
        .build()
    )
    segmenter.process(InputImage.fromBitmap(source, 0))
      .addOnSuccessListener { mask ->
        try {
          val maskWidth = mask.width
          val maskHeight = mask.height
          // Rewound so reading starts at the first confidence value. The buffer is read as one
          // float per mask pixel, in the same row-major order as pixels.
          val buffer = mask.buffer.apply { rewind() }

          // The mask can differ in size from the source, so the source is resized to the mask and
          // the output takes the mask's dimensions.
          val frame = if (maskWidth != source.width || maskHeight != source.height)
            Bitmap.createScaledBitmap(source, maskWidth, maskHeight, true)
          else source

          val pixels = IntArray(maskWidth * maskHeight)
          frame.getPixels(pixels, 0, maskWidth, 0, 0, maskWidth, maskHeight)
          for (i in pixels.indices) {
            val conf = buffer.float
            // Map confidence 0.3..0.7 linearly onto alpha 0..255
            val t = ((conf - 0.3f) / 0.4f).coerceIn(0f, 1f)
            // For example, a confidence of 0.5 gives t = 0.5 and alpha 127. A confidence of 0.3 or
            // less is fully transparent, and 0.7 or more is fully opaque.
            val alpha = (t * 255).toInt()
            // Keeps the frame's RGB and replaces only the alpha byte.
            pixels[i] = (alpha shl 24) or (pixels[i] and 0x00FFFFFF)
          }
          val cut = Bitmap.createBitmap(maskWidth, maskHeight, Bitmap.Config.ARGB_8888)
          cut.setPixels(pixels, 0, maskWidth, 0, 0, maskWidth, maskHeight)
          finish(cut, outPath, onDone)
        } catch (e: Exception) {
          onError(e)
        } finally {
          segmenter.close()
        }
      }
      .addOnFailureListener {
        segmenter.close()
        onError(it)
      }
  }


  /**
   * Creates missing parent directories and overwrites any existing file. Result.fallback is left
   * null here, and remove adds it when it wraps a fallback result.
   */
  private fun finish(fg: Bitmap, outPath: String, onDone: (Result) -> Unit) {
    val (cropped, didCrop) = cropToContent(fg)
    val out = File(outPath)
    out.parentFile?.mkdirs()
    out.outputStream().use { out ->
      cropped.compress(Bitmap.CompressFormat.PNG, 100, out)
    }
    onDone(Result(out.absolutePath, cropped.width, cropped.height, didCrop))
  }

  /**
   * Finds the bounding box of pixels with alpha above 8 and pads it. Returns the cropped bitmap
   * with true, or the original with false when no pixel qualifies or the padded box covers the
   * whole image.
   */
  private fun cropToContent(bmp: Bitmap): Pair<Bitmap, Boolean> {
    val width = bmp.width
    val height = bmp.height
    val row = IntArray(width)
    var minX = width
    var maxX = -1
    // minY stays at -1 until the first row with a qualifying pixel, so -1 afterwards means the
    // image is empty.
    var minY = -1
    var maxY = -1
    for (y in 0 until height) {
      // Reads one row at a time, so only width ints are held instead of the whole image.
      bmp.getPixels(row, 0, width, 0, y, width, 1)
      var rowHasInk = false
      for (x in 0 until width) {
        if ((row[x] ushr 24) > 8) {
          if (x < minX) minX = x
          if (x > maxX) maxX = x
          rowHasInk = true
        }
      }
      if (rowHasInk) {
        if (minY < 0) minY = y
        maxY = y
      }
    }
    if (minY < 0 || maxX < minX) return bmp to false

    // Padding is 1% of the longer side, but at least 2 px. A 1600 px side gives 16, so ink
    // spanning x 100..499 is cropped to x 84..515.
    val pad = max(2, (max(width, height) * 0.01).toInt())
    val left = max(0, minX - pad)
    val top = max(0, minY - pad)
    val right = min(width, maxX + 1 + pad)
    val bottom = min(height, maxY + 1 + pad)

    if (left == 0 && top == 0 && right == width && bottom == height) return bmp to false

    val cropped = Bitmap.createBitmap(bmp, left, top, right - left, bottom - top)
    return cropped to true
  }
}
