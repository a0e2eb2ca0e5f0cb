package com.norvolio.videotransformer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import androidx.media3.common.OverlaySettings
import androidx.media3.effect.BitmapOverlay
import androidx.media3.effect.StaticOverlaySettings

/**
 * One drawn stroke as a full-frame [BitmapOverlay], visible in [startUs, endUs). The stroke width
 * is authored in the editor's canvas px and scaled to the output width.
 */
class DrawingOverlay(
    private val record: ExportDrawingRecord,
    private val width: Int,
    private val height: Int,
    private val canvasWidthPx: Int,
) : BitmapOverlay() {
  private val emptyBitmap: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

  // Drawn once, on the first visible frame; the stroke does not change over time.
  private val bitmap: Bitmap by lazy {
    val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.STROKE
      strokeCap = Paint.Cap.ROUND
      strokeJoin = Paint.Join.ROUND
      color = Color.parseColor(record.color)
      alpha = (record.opacity.coerceIn(0.0, 1.0) * 255).toInt()
      strokeWidth = (record.width * width / maxOf(1, canvasWidthPx)).toFloat()
    }
    // Points come as x, y pairs in [0,1], origin at the top-left; a lone point draws a dot.
    val p = record.points
    val path = Path()
    for (i in 0 until p.size / 2) {
      val x = (p[2 * i] * width).toFloat()
      val y = (p[2 * i + 1] * height).toFloat()
      if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    if (p.size == 2) path.lineTo((p[0] * width).toFloat(), (p[1] * height).toFloat())
    Canvas(bmp).drawPath(path, paint)
    bmp
  }

  private fun visibleAt(t: Long) = t in record.startUs until record.endUs

  override fun getBitmap(presentationTimeUs: Long): Bitmap =
      if (visibleAt(presentationTimeUs)) bitmap else emptyBitmap

  override fun getOverlaySettings(presentationTimeUs: Long): OverlaySettings =
      StaticOverlaySettings.Builder()
          .setAlphaScale(if (visibleAt(presentationTimeUs)) 1f else 0f)
          .build()
}
